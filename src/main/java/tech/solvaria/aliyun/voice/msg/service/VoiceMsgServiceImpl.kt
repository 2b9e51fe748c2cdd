/*
 * Places text-to-speech voice calls through the dyvmsapi Client and keeps one VoiceMsg row per
 * attempt, keyed by a generated msgId. sendTtsVoiceMsg saves a NOT_SEND record, answers the caller
 * at once, and makes the call in a background coroutine that writes the send result (codes,
 * requestId, callId, sendAt) back onto that record. checkCallDetail later loads the record by
 * msgId, needs the callId and sendAt that the send step filled in, queries the call detail, and
 * saves what comes back. Both methods use the client that init builds, so init must run first.
 */
package tech.solvaria.aliyun.voice.msg.service

import com.aliyun.dyvmsapi20170525.Client
import com.aliyun.dyvmsapi20170525.models.QueryCallDetailByCallIdRequest
import com.aliyun.dyvmsapi20170525.models.SingleCallByTtsRequest
import com.aliyun.teaopenapi.models.Config
import java.time.LocalDateTime
import java.util.UUID
import javax.annotation.PostConstruct
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.springframework.stereotype.Service
import tech.solvaria.aliyun.voice.msg.db.sql.entity.VoiceMsg
import tech.solvaria.aliyun.voice.msg.db.sql.repository.VoiceMsgRepository
import tech.solvaria.server.common.base.DataResponse
import tech.solvaria.server.common.utils.LoggerDelegate
import tech.solvaria.server.common.utils.Utils
import tech.solvaria.voice.msg.VoiceMsgCallStatus
import tech.solvaria.voice.msg.VoiceMsgSendStatus
import tech.solvaria.voice.msg.VoiceMsgServiceResponseStatus
import tech.solvaria.voice.msg.service.VoiceMsgService
import tech.solvaria.voice.msg.service.dto.VoiceMsgTtsParam

/**
 * 发送语音消息 service 实现.
 *
 */
@Service
class VoiceMsgServiceImpl(
    private val config: VoiceMsgServiceConfig,
    private val voiceMsgRepository: VoiceMsgRepository
) : VoiceMsgService {

    private val logger by LoggerDelegate()

    /**
     * SupervisorJob keeps one failed send from cancelling the scope and every later launch.
     * Dispatchers.IO is used because the client and repository calls block.
     */
    private val serviceCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Logs exceptions that escape a launched send, such as a serialization error or a failure
     * reading response.body, which the inner try blocks do not catch.
     */
    private val coroutineScopeErrHandler = CoroutineExceptionHandler { _, exception ->
        logger.error("VoiceMsgServiceImpl coroutine scope get exception", exception)
    }

    /**
     * Assigned only in init. Reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var voiceClient: Client

    @PostConstruct
    fun init() {
        val voiceClientConfig = Config()
            .setAccessKeyId(config.accessKeyId)
            .setAccessKeySecret(config.accessKeySecret)
            .setEndpoint(config.endpoint)
        voiceClient = Client(voiceClientConfig)
    }

    /**
     * The success response only means the record was saved. The call result lands in the database
     * later, so callers must use checkCallDetail or read the row to learn it.
     */
    override fun sendTtsVoiceMsg(param: VoiceMsgTtsParam): DataResponse<Any> {
        // The same msgId is sent to the provider as request.outId, which links the provider's
        // record to this row.
        val msgId = UUID.randomUUID().toString()
        var entity = VoiceMsg(
            msgId = msgId,
            phone = param.phone,
            calledNumber = param.calledNumber,
            operation = param.operation,
            voiceProduct = param.product.value,
            templateId = param.ttsCode,
            sendContents = Utils.objectMapper.writeValueAsString(param),
            sendAt = null,
            requestId = null,
            callId = null,
            sendStatus = VoiceMsgSendStatus.NOT_SEND.name,
            sendCode = null,
            sendMsg = null,
            callCode = null,
            callErrMsg = null,
            voiceDetailContent = null,
            voiceReportContent = null,
            callStatus = VoiceMsgCallStatus.NONE.name
        )
        // The instance returned by save replaces the local one, so the coroutine mutates and
        // re-saves the persisted entity.
        entity = try {
            voiceMsgRepository.save(entity)
        } catch (ex: Exception) {
            logger.error(
                "VoiceMsgServiceImpl sendTtsVoiceMsg fail to " +
                        "save voice msg entity: ${Utils.objectMapper.writeValueAsString(entity)}, exception",
                ex
            )
            // No call is attempted when the initial save fails.
            return DataResponse(VoiceMsgServiceResponseStatus.SAVE_VOICE_RECORD_FAIL)
        }
        serviceCoroutineScope.launch(coroutineScopeErrHandler) {
            val request = SingleCallByTtsRequest()
            // The dialled number is param.phone. param.calledNumber is sent as calledShowNumber,
            // the number shown to the callee, although the entity stores it in its calledNumber
            // field.
            request.calledNumber = param.phone
            request.ttsCode = param.ttsCode
            request.ttsParam = param.ttsParam
            request.volume = param.volume
            request.speed = param.speed
            request.playTimes = param.playTimes
            request.calledShowNumber = param.calledNumber
            request.outId = msgId
            logger.debug(
                "VoiceMsgServiceImpl sendTtsVoiceMsg send request: {} for param: {}",
                Utils.objectMapper.writeValueAsString(request),
                Utils.objectMapper.writeValueAsString(param)
            )
            val response = try {
                voiceClient.singleCallByTts(request)
            } catch (ex: Exception) {
                logger.error(
                    "VoiceMsgServiceImpl sendTtsVoiceMsg fail to send tts request " +
                            "${Utils.objectMapper.writeValueAsString(request)} with exception",
                    ex
                )
                // With no response, requestId and callId stay null. checkCallDetail therefore
                // rejects this record with INVALID_CALL_ID_IN_VOICE_MSG.
                entity.sendAt = LocalDateTime.now()
                entity.sendStatus = VoiceMsgSendStatus.FAIL.name
                entity.sendCode = "SEND_REQUEST_EXCEPTION"
                entity.sendMsg = ex.message
                // A failed save here is only logged, so the stored row keeps its NOT_SEND status.
                try {
                    withContext(Dispatchers.IO) {
                        voiceMsgRepository.save(entity)
                    }
                } catch (ex: Exception) {
                    logger.error(
                        "VoiceMsgServiceImpl sendTtsVoiceMsg fail to save voice msg: ${
                            Utils.objectMapper.writeValueAsString(
                                entity
                            )
                        } with exception", ex
                    )
                }
                return@launch
            }
            entity.sendAt = LocalDateTime.now()
            entity.sendCode = response.body.code
            entity.sendMsg = response.body.message
            // Only the exact code "OK" counts as SUCCESS. Any other code is stored as FAIL
            // together with whatever requestId and callId the body carries.
            entity.sendStatus = if (response.body.code == "OK") VoiceMsgSendStatus.SUCCESS.name
            else VoiceMsgSendStatus.FAIL.name
            entity.requestId = response.body.requestId
            entity.callId = response.body.callId
            try {
                withContext(Dispatchers.IO) {
                    voiceMsgRepository.save(entity)
                }
            } catch (ex: Exception) {
                logger.error(
                    "VoiceMsgServiceImpl sendTtsVoiceMsg fail to save voice msg: ${
                        Utils.objectMapper.writeValueAsString(
                            entity
                        )
                    } with exception", ex
                )
            }
        }
        // This returns while the coroutine may still be running, before any call result is known.
        return DataResponse()
    }

    /**
     * Works only after the send coroutine has saved a callId and sendAt. Otherwise it returns the
     * matching INVALID_* status without contacting the provider.
     */
    override fun checkCallDetail(msgId: String): DataResponse<Any> {
        val entity = voiceMsgRepository.findByMsgId(msgId)
        if (entity == null) {
            logger.error("VoiceMsgServiceImpl checkCallDetail can not find valid VoiceMsg for msgId: $msgId")
            return DataResponse(VoiceMsgServiceResponseStatus.INVALID_VOICE_MSG)
        }
        if (entity.callId == null) {
            logger.error(
                "VoiceMsgServiceImpl checkCallDetail do not have valid callId, entity: {}",
                Utils.objectMapper.writeValueAsString(entity)
            )
            return DataResponse(VoiceMsgServiceResponseStatus.INVALID_CALL_ID_IN_VOICE_MSG)
        }
        // Copied into a local val so the null check smart-casts it; the entity property is
        // mutable.
        val sendAt = entity.sendAt
        if (sendAt == null) {
            logger.error(
                "VoiceMsgServiceImpl checkCallDetail do not have valid sendAt, entity: {}",
                Utils.objectMapper.writeValueAsString(entity)
            )
            return DataResponse(VoiceMsgServiceResponseStatus.INVALID_SEND_AT_IN_VOICE_MSG)
        }
        val request = QueryCallDetailByCallIdRequest()
        request.callId = entity.callId
        request.prodId = entity.voiceProduct
        // The query date is sendAt turned into a Unix timestamp, read as GMT+8 by the Utils
        // helper.
        request.queryDate = Utils.localDateTimeToGmt8UnixTimestamp(sendAt)
        val response = try {
            voiceClient.queryCallDetailByCallId(request)
        } catch (ex: Exception) {
            logger.error(
                "VoiceMsgServiceImpl checkCallDetail check call detail " +
                        "for request: ${Utils.objectMapper.writeValueAsString(request)} fail with exception",
                ex
            )
            return DataResponse(VoiceMsgServiceResponseStatus.CHECK_VOICE_DETAIL_FAIL_WITH_EXCEPTION)
        }
        entity.callCode = response.body.code
        entity.callErrMsg = response.body.message
        // SUCCESS or FAIL here reflects the code returned by the detail query. The full response
        // is kept separately in voiceDetailContent.
        entity.callStatus = if (response.body.code == "OK")
            VoiceMsgCallStatus.SUCCESS.name
        else VoiceMsgCallStatus.FAIL.name
        entity.voiceDetailContent = Utils.objectMapper.writeValueAsString(response)
        try {
            voiceMsgRepository.save(entity)
        } catch (ex: Exception) {
            logger.error(
                "VoiceMsgServiceImpl checkCallDetail fail to save voiceMsg " +
                        "${Utils.objectMapper.writeValueAsString(entity)} with exception", ex
            )
            // If this save fails, the detail already fetched is not stored. A later call with the
            // same msgId queries the provider again.
            return DataResponse(VoiceMsgServiceResponseStatus.SAVE_VOICE_RECORD_FAIL)
        }
        return DataResponse()
    }

}
