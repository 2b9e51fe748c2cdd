/*
 * Stored by name in voice rows; NOT_SEND until the background send ends.
 */
package tech.solvaria.voice.msg

enum class VoiceMsgSendStatus {
    NOT_SEND,
    SUCCESS,
    FAIL,
}
