/*
 * Places a TTS call, then checkCallDetail fetches its outcome by the stored message id.
 */
package tech.solvaria.voice.msg.service

import tech.solvaria.server.common.base.DataResponse
import tech.solvaria.voice.msg.service.dto.VoiceMsgTtsParam

interface VoiceMsgService {
    fun sendTtsVoiceMsg(param: VoiceMsgTtsParam): DataResponse<Any>

    fun checkCallDetail(msgId: String): DataResponse<Any>
}
