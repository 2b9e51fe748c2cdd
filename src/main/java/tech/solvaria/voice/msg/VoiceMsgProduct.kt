package tech.solvaria.voice.msg

/**
 * The Dyvmsapi product ids that a TTS call can have.
 */
enum class VoiceMsgProduct(val value: Long) {
    VOICE_NOTIFICATION(11000000300006),
    VOICE_VERIFICATION_CODE(11010000138001),
}
