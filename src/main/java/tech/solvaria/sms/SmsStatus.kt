/*
 * SMS row status: INIT while sending, then SUCCESS or FAIL.
 */
package tech.solvaria.sms

enum class SmsStatus {
    SMS_STATUS_INIT,
    SMS_STATUS_SUCCESS,
    SMS_STATUS_FAIL,
}
