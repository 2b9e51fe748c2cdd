/*
 * One TTS call's input; the tests leave every nullable field null and the send still succeeds.
 */
package tech.solvaria.voice.msg.service.dto

import tech.solvaria.voice.msg.VoiceMsgProduct

data class VoiceMsgTtsParam(
    val phone: String,
    val calledNumber: String?,
    val operation: String?,
    val product: VoiceMsgProduct,
    val ttsCode: String,
    val ttsParam: String?,
    val volume: Int?,
    val speed: Int?,
    val playTimes: Int?
)
