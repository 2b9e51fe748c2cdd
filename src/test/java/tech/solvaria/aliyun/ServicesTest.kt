/*
 * Drives every service through the application context and checks both what each call answers and
 * what it leaves in the database. SMS and voice sends answer with a null status at once while
 * their rows are completed in the background, so the helpers at the end send with a fresh random
 * phone and poll the single row carrying that phone until it leaves its first status.
 * checkCallDetail is checked on a sent row, an unknown id and a row without sendAt; the OSS tests
 * check the STS expiry, a refused duration and the endpoint names for a region.
 */
package tech.solvaria.aliyun

import com.aliyun.oss.OSSClient
import com.aliyuncs.exceptions.ClientException

import java.time.Instant

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest

import tech.solvaria.aliyun.oss.service.OSSService
import tech.solvaria.aliyun.oss.service.dto.StsParam
import tech.solvaria.aliyun.sms.service.db.sql.entity.SmsEntity
import tech.solvaria.aliyun.sms.service.db.sql.repository.SmsEntityRepository
import tech.solvaria.aliyun.voice.msg.db.sql.entity.VoiceMsg
import tech.solvaria.aliyun.voice.msg.db.sql.repository.VoiceMsgRepository
import tech.solvaria.aliyun.voice.msg.service.VoiceMsgServiceConfig
import tech.solvaria.sms.SmsStatus
import tech.solvaria.sms.service.SmsService
import tech.solvaria.sms.service.dto.SmsParam
import tech.solvaria.voice.msg.VoiceMsgProduct
import tech.solvaria.voice.msg.VoiceMsgSendStatus
import tech.solvaria.voice.msg.VoiceMsgServiceResponseStatus
import tech.solvaria.voice.msg.service.VoiceMsgService
import tech.solvaria.voice.msg.service.dto.VoiceMsgTtsParam

/**
 * Each service through the program's own context, against the stand-in in stubs/aliyun.
 */
@SpringBootTest(classes = [Application::class])
class ServicesTest {
    @Autowired lateinit var smsService: SmsService
    @Autowired lateinit var voiceMsgService: VoiceMsgService
    @Autowired lateinit var ossService: OSSService
    @Autowired lateinit var smsRepository: SmsEntityRepository
    @Autowired lateinit var voiceMsgRepository: VoiceMsgRepository
    @Autowired lateinit var config: VoiceMsgServiceConfig

    @Test
    fun `sendSms answers at once and the row becomes SUCCESS`() {
        val sms = sendSms(smsService, smsRepository, phone())
        assertEquals(SmsStatus.SMS_STATUS_SUCCESS, sms.status)
        assertNull(sms.errMsg)
    }

    @Test
    fun `sendSms stores the gateway's message when its code is not OK`() {
        // The "no-" prefix makes a value that is not a phone number, and the gateway's own message
        // is expected to be stored as errMsg.
        val sms = sendSms(smsService, smsRepository, "no-" + phone())
        assertEquals(SmsStatus.SMS_STATUS_FAIL, sms.status)
        assertEquals("PhoneNumbers is not a phone number.", sms.errMsg)
    }

    @Test
    fun `sendTtsVoiceMsg stores the call`() {
        val voiceMsg = sendVoiceMsg(voiceMsgService, voiceMsgRepository)
        assertEquals(VoiceMsgSendStatus.SUCCESS.name, voiceMsg.sendStatus)
        assertEquals("OK", voiceMsg.sendCode)
        assertNotNull(voiceMsg.sendAt)
        assertNotNull(voiceMsg.requestId)
        assertNotNull(voiceMsg.callId)
    }

    @Test
    fun `checkCallDetail stores the call detail`() {
        val msgId = sendVoiceMsg(voiceMsgService, voiceMsgRepository).msgId
        // A null status is success; the row is read again after it because checkCallDetail writes
        // its result there.
        assertNull(voiceMsgService.checkCallDetail(msgId).status)
        val voiceMsg = voiceMsgRepository.findByMsgId(msgId)!!
        assertEquals("SUCCESS", voiceMsg.callStatus)
        assertEquals("OK", voiceMsg.callCode)
        // voiceDetailContent keeps the detail response as text, so a field name from it is looked
        // for.
        assertTrue(voiceMsg.voiceDetailContent!!.contains("calleeShowNumber"))
    }

    @Test
    fun `checkCallDetail refuses an unknown message and one without sendAt`() {
        assertEquals(VoiceMsgServiceResponseStatus.INVALID_VOICE_MSG, voiceMsgService.checkCallDetail("none").status)
        val sent = sendVoiceMsg(voiceMsgService, voiceMsgRepository)
        // Keeping the sent row's callId leaves the null sendAt as the only thing in the way; id 0
        // and a new msgId make it a second row.
        val unsent = voiceMsgRepository.save(sent.copy(id = 0, msgId = phone(), sendAt = null))
        assertEquals(
            VoiceMsgServiceResponseStatus.INVALID_SEND_AT_IN_VOICE_MSG,
            voiceMsgService.checkCallDetail(unsent.msgId).status
        )
    }

    @Test
    fun `ossSts gives the stand-in's credentials, and refused calls throw`() {
        // Each request uses the voice config's key pair and a fixed role; only the duration in
        // seconds changes.
        fun sts(seconds: Long) = ossService.ossSts(StsParam(
            config.accessKeyId, config.accessKeySecret, "cn-hangzhou", "acs:ram::1:role/upload", "test", seconds
        ))
        val credentials = sts(3600).credentials
        assertTrue(credentials.accessKeyId.startsWith("STS."))
        // Asking for 3600 s should put expiration about 3600 s past now; the 10 s slack covers
        // request time and the truncation to whole seconds.
        val ahead = Instant.parse(credentials.expiration).epochSecond - Instant.now().epochSecond
        assertTrue(ahead in 3590..3600, "expires $ahead s ahead")
        // The gateway refuses a 100 s duration, and the refusal surfaces as a thrown
        // ClientException rather than a value.
        assertThrows(ClientException::class.java) { sts(100) }
    }

    @Test
    fun `getClient uses the internal endpoint of the region`() {
        val client = ossService.getClient(config.accessKeyId, config.accessKeySecret, "cn-beijing")
        // getClient builds the client on the internal host, while getEndpoint gives the public
        // one; both follow oss-region[-internal].aliyuncs.com.
        assertEquals("oss-cn-beijing-internal.aliyuncs.com", (client as OSSClient).endpoint.host)
        client.shutdown()
        assertEquals("oss-cn-beijing.aliyuncs.com", ossService.getEndpoint("cn-beijing"))
        assertEquals("oss-cn-beijing-internal.aliyuncs.com", ossService.getEndpointInternal("cn-beijing"))
    }
}

/**
 * A leading 1 plus a random ten-digit number, so each test's rows can be told apart by phone; a
 * repeat would make single() throw.
 */
fun phone() = "1" + (1_000_000_000L..9_999_999_999L).random()

/**
 * Reads until done gives true, for the sends that run in the background.
 */
fun <T> poll(read: () -> T, done: (T) -> Boolean): T {
    // The deadline is 15 s after the first read; once it passes, the last value is returned even
    // if done is false, so the caller's assertions show the stuck state.
    val deadline = System.currentTimeMillis() + 15_000
    var value = read()
    while (!done(value) && System.currentTimeMillis() < deadline) {
        // Reads are 100 ms apart, so at most about 150 follow the first.
        Thread.sleep(100)
        value = read()
    }
    return value
}

fun sendSms(smsService: SmsService, repository: SmsEntityRepository, phone: String): SmsEntity {
    // The service must answer with null status before the row is read.
    assertNull(smsService.sendSms(SmsParam(phone, "Solvaria", "SMS_1", "login", """{"code":"1357"}""")).status)
    // single throws if no row or more than one row has this phone, so the row must already be
    // stored when sendSms returns.
    return poll({ repository.findAll().single { it.phone == phone } }) { it.status != SmsStatus.SMS_STATUS_INIT }
}

fun sendVoiceMsg(voiceMsgService: VoiceMsgService, repository: VoiceMsgRepository): VoiceMsg {
    val phone = phone()
    assertNull(voiceMsgService.sendTtsVoiceMsg(VoiceMsgTtsParam(
        phone, "4000000000", "login", VoiceMsgProduct.VOICE_NOTIFICATION, "TTS_1", null, null, null, null
    )).status)
    // As in sendSms, the row for this phone must exist as soon as sendTtsVoiceMsg returns; only
    // its sendStatus is waited on.
    return poll({ repository.findAll().single { it.phone == phone } }) {
        it.sendStatus != VoiceMsgSendStatus.NOT_SEND.name
    }
}
