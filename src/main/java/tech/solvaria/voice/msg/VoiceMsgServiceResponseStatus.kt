/*
 * Voice answer failures; the tests see checkCallDetail return the last four.
 */
package tech.solvaria.voice.msg

enum class VoiceMsgServiceResponseStatus {
    SAVE_VOICE_RECORD_FAIL,
    INVALID_VOICE_MSG,
    INVALID_CALL_ID_IN_VOICE_MSG,
    INVALID_SEND_AT_IN_VOICE_MSG,
    CHECK_VOICE_DETAIL_FAIL_WITH_EXCEPTION,
}
