/*
 * One SMS failure status: storing the send record did not succeed.
 */
package tech.solvaria.sms

enum class SmsServiceResponseStatus {
    SAVE_RECORD_FAIL,
}
