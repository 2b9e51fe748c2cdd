/*
 * Outcome of a placed voice call: none yet, success or failure.
 */
package tech.solvaria.voice.msg

enum class VoiceMsgCallStatus {
    NONE,
    SUCCESS,
    FAIL,
}
