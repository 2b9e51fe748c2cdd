/*
 * Runs the real context with both access key ids overridden, so every gateway call fails, and
 * checks how each failure is stored and answered. The SMS row ends FAIL with a fixed message; the
 * voice row ends FAIL with code SEND_REQUEST_EXCEPTION and no callId. checkCallDetail is then
 * tried twice: on that row it stops at the missing callId, and on a copy given a callId and sendAt
 * it gets past those checks, calls the gateway and answers with the exception status.
 */
package tech.solvaria.aliyun

import java.time.LocalDateTime

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest

import tech.solvaria.aliyun.sms.service.db.sql.repository.SmsEntityRepository
import tech.solvaria.aliyun.voice.msg.db.sql.repository.VoiceMsgRepository
import tech.solvaria.sms.SmsStatus
import tech.solvaria.sms.service.SmsService
import tech.solvaria.voice.msg.VoiceMsgServiceResponseStatus
import tech.solvaria.voice.msg.service.VoiceMsgService

/**
 * The program with an access key that the stand-in refuses, so that every call to it throws.
 */
@SpringBootTest(
    classes = [Application::class],
    properties = ["service.aliyun.sms.ali-access-key-id=refused", "service.aliyun.voice.msg.access-key-id=refused"]
)
class RefusedKeyTest {
    @Autowired lateinit var smsService: SmsService
    @Autowired lateinit var voiceMsgService: VoiceMsgService
    @Autowired lateinit var smsRepository: SmsEntityRepository
    @Autowired lateinit var voiceMsgRepository: VoiceMsgRepository

    @Test
    fun `a send that throws leaves the sms row FAIL`() {
        // The helper asserts that sendSms itself answered with null status, so the failure shows
        // only in the row.
        val sms = sendSms(smsService, smsRepository, phone())
        assertEquals(SmsStatus.SMS_STATUS_FAIL, sms.status)
        assertEquals("fail with service exception", sms.errMsg)
    }

    @Test
    fun `a voice send or check that throws is stored and answered`() {
        val failed = sendVoiceMsg(voiceMsgService, voiceMsgRepository)
        assertEquals("FAIL", failed.sendStatus)
        assertEquals("SEND_REQUEST_EXCEPTION", failed.sendCode)
        assertNull(failed.callId)
        assertEquals(
            VoiceMsgServiceResponseStatus.INVALID_CALL_ID_IN_VOICE_MSG,
            voiceMsgService.checkCallDetail(failed.msgId).status
        )
        // The copy gets id 0 and a new msgId so save stores a separate row, which checkCallDetail
        // then finds by that msgId.
        val called = voiceMsgRepository.save(
            failed.copy(id = 0, msgId = phone(), callId = "call", sendAt = LocalDateTime.now())
        )
        assertEquals(
            VoiceMsgServiceResponseStatus.CHECK_VOICE_DETAIL_FAIL_WITH_EXCEPTION,
            voiceMsgService.checkCallDetail(called.msgId).status
        )
    }
}
