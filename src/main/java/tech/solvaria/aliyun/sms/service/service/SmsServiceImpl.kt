/*
 * Records each SMS request in the database, then sends it through the Alibaba Cloud SMS client on
 * a background coroutine and stores the outcome. sendSms saves a row with INIT status and a fresh
 * UUID, returns to the caller at once, and launches onSendSms. onSendSms calls the gateway and
 * marks the same entity SUCCESS or FAIL before saving it again. The client is built once in init,
 * so sendSms relies on that having run first. The caller's response reflects only whether the
 * first save worked, not delivery.
 */
package tech.solvaria.aliyun.sms.service.service

import com.aliyuncs.DefaultAcsClient
import com.aliyuncs.IAcsClient
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest
import com.aliyuncs.http.MethodType
import com.aliyuncs.profile.DefaultProfile

import java.util.UUID

import javax.annotation.PostConstruct

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.springframework.stereotype.Service

import tech.solvaria.aliyun.sms.service.db.sql.entity.SmsEntity
import tech.solvaria.aliyun.sms.service.db.sql.repository.SmsEntityRepository
import tech.solvaria.server.common.base.DataResponse
import tech.solvaria.server.common.utils.LoggerDelegate
import tech.solvaria.server.common.utils.Utils
import tech.solvaria.sms.SmsServiceResponseStatus
import tech.solvaria.sms.SmsStatus
import tech.solvaria.sms.service.SmsService
import tech.solvaria.sms.service.dto.SmsParam

@Service
class SmsServiceImpl(
    private val config: SmsServiceConfig,
    private val smsEntityRepository: SmsEntityRepository,
) : SmsService {
    private val logger by LoggerDelegate()

    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later launches still run,
     * and the IO dispatcher suits the blocking gateway and database calls.
     */
    private val serviceCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Logs anything that escapes the try block in a launched coroutine, such as a serialization
     * error thrown while logging a caught exception.
     */
    private val coroutineScopeErrHandler = CoroutineExceptionHandler { _, exception ->
        logger.error("SmsServiceImpl coroutine scope get exception", exception)
    }

    /**
     * Assigned only in init, so a send attempted before init runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var acsClient: IAcsClient

    @PostConstruct
    fun init() {
        val profile = DefaultProfile.getProfile(
            config.aliSmsRegionId,
            config.aliAccessKeyId,
            config.aliAccessKeySecret,
        )
        acsClient = DefaultAcsClient(profile)
    }

    override fun sendSms(param: SmsParam): DataResponse<Any> {
        // Tags the stored record only; the UUID is not passed to the gateway request.
        val requestId = UUID.randomUUID().toString()
        var smsEntity = SmsEntity(
            uuid = requestId,
            phone = param.phone,
            signName = param.signName,
            templateId = param.templateId,
            operation = param.operation,
            content = Utils.objectMapper.writeValueAsString(param.content),
            status = SmsStatus.SMS_STATUS_INIT,
            errMsg = null,
        )
        try {
            // Reassigned to the returned instance so the background update saves the persisted
            // entity, including any id assigned on save.
            smsEntity = smsEntityRepository.save(smsEntity)
        } catch (e: Exception) {
            logger.error(
                "SmsServiceImpl fail to save smsEntity:" +
                    " ${Utils.objectMapper.writeValueAsString(smsEntity)}, exception", e)
            // When the record can't be saved, nothing is sent and the caller gets
            // SAVE_RECORD_FAIL.
            return DataResponse(SmsServiceResponseStatus.SAVE_RECORD_FAIL)
        }

        // The caller does not wait for this job, and the returned Job is not kept.
        serviceCoroutineScope.launch(coroutineScopeErrHandler) {
            try {
                onSendSms(param, smsEntity)
            } catch (e: Exception) {
                logger.error("SmsServiceImpl async send sms fail for param:" +
                    " ${Utils.objectMapper.writeValueAsString(param)}, with exception", e)
            }
        }

        // The default response is returned as soon as the send is launched, before the gateway
        // answers.
        return DataResponse()
    }

    /**
     * Gateway errors become FAIL status here, but an exception from the final save propagates to
     * the catch in sendSms' coroutine.
     */
    private suspend fun onSendSms(param: SmsParam, entity: SmsEntity) {
        val request = SendSmsRequest()
        request.sysMethod = MethodType.POST
        request.phoneNumbers = param.phone
        request.signName = param.signName
        request.templateCode = param.templateId
        request.templateParam = param.content
        logger.debug("SmsServiceImpl pre send msg request {}",
            Utils.objectMapper.writeValueAsString(request))
        try {
            val response = acsClient.getAcsResponse(request)
            // Any code other than the exact string OK counts as failure, and the gateway's message
            // is kept as errMsg.
            if (response.code != "OK") {
                logger.error("SmsServiceImpl onSendSms response fail for param: {}, response: {}",
                    Utils.objectMapper.writeValueAsString(param),
                    Utils.objectMapper.writeValueAsString(response)
                )
                entity.status = SmsStatus.SMS_STATUS_FAIL
                entity.errMsg = response.message
            } else {
                logger.debug("SmsServiceImpl onSendSms success send msg for param: {}, response: {}",
                    Utils.objectMapper.writeValueAsString(param),
                    Utils.objectMapper.writeValueAsString(response)
                )
                entity.status = SmsStatus.SMS_STATUS_SUCCESS
            }
        } catch (e: Exception) {
            logger.error("SmsServiceImpl onSendSms send sms with param:" +
                " ${Utils.objectMapper.writeValueAsString(param)} fail with exception", e)
            // The exception details go only to the log, and the record gets a fixed message
            // instead.
            entity.status = SmsStatus.SMS_STATUS_FAIL
            entity.errMsg = "fail with service exception"
        }
        // Every outcome reaches this save, because the success branch, the failure branch and the
        // catch all fall through to it.
        smsEntityRepository.save(entity)
    }
}
