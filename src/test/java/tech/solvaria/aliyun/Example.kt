/*
 * Boots the whole application, drives each service once and prints what it answers and what it
 * stored. The SMS and TTS sends are fired first, then the stored rows are polled until they leave
 * their first status, so the voice row's call fields are filled before checkCallDetail reads it.
 * The OSS part asks for STS credentials with the voice config's key pair, builds a client and
 * prints only the key id, expiry and endpoints. The context is closed at the end so the run can
 * exit.
 */
package tech.solvaria.aliyun

import com.aliyun.oss.OSSClient

import org.springframework.boot.runApplication

import tech.solvaria.aliyun.oss.service.OSSService
import tech.solvaria.aliyun.oss.service.dto.StsParam
import tech.solvaria.aliyun.sms.service.db.sql.repository.SmsEntityRepository
import tech.solvaria.aliyun.voice.msg.db.sql.repository.VoiceMsgRepository
import tech.solvaria.aliyun.voice.msg.service.VoiceMsgServiceConfig
import tech.solvaria.sms.SmsStatus
import tech.solvaria.sms.service.SmsService
import tech.solvaria.sms.service.dto.SmsParam
import tech.solvaria.voice.msg.VoiceMsgProduct
import tech.solvaria.voice.msg.VoiceMsgSendStatus
import tech.solvaria.voice.msg.service.VoiceMsgService
import tech.solvaria.voice.msg.service.dto.VoiceMsgTtsParam

/**
 * Runs every service once, as a caller in the back end would, against the stand-in (see README).
 */
fun main(args: Array<String>) {
    val context = runApplication<Application>(*args)
    val smsRepository = context.getBean(SmsEntityRepository::class.java)
    val voiceMsgRepository = context.getBean(VoiceMsgRepository::class.java)

    println("sendSms: " + context.getBean(SmsService::class.java).sendSms(
        SmsParam("13800000000", "Solvaria", "SMS_100001", "login", """{"code":"2468"}""")
    ))
    val voiceMsgService = context.getBean(VoiceMsgService::class.java)
    println("sendTtsVoiceMsg: " + voiceMsgService.sendTtsVoiceMsg(VoiceMsgTtsParam(
        "13800000000", "4000000000", "login", VoiceMsgProduct.VOICE_VERIFICATION_CODE,
        "TTS_100001", """{"code":"2468"}""", 100, 0, 2
    )))

    // The sends run in the background: wait until both stored rows have left their first status.
    fun voiceMsg() = voiceMsgRepository.findAll().maxByOrNull { it.id }!!
    // The newest row by id is taken as this run's, so rows left by earlier runs are passed over;
    // !! throws if the table is empty.
    val sms = poll({ smsRepository.findAll().maxByOrNull { it.id }!! }) { it.status != SmsStatus.SMS_STATUS_INIT }
    // Only msgId is kept; sendStatus holds the enum's name as a string, so it is compared with
    // NOT_SEND.name.
    val msgId = poll(::voiceMsg) { it.sendStatus != VoiceMsgSendStatus.NOT_SEND.name }.msgId
    println("checkCallDetail: " + voiceMsgService.checkCallDetail(msgId))
    println("sms row: $sms")
    // The row is read again after the check, so the printed row shows what checkCallDetail wrote
    // into it.
    println("voice_msgs row: " + voiceMsg())

    // The voice config's key pair is reused for both the STS request and the OSS client.
    val config = context.getBean(VoiceMsgServiceConfig::class.java)
    val ossService = context.getBean(OSSService::class.java)
    val credentials = ossService.ossSts(StsParam(
        config.accessKeyId, config.accessKeySecret, "cn-hangzhou",
        "acs:ram::1000000000000000:role/oss-upload", "example", 3600
    )).credentials
    println("STS credentials: AccessKeyId ${credentials.accessKeyId}, Expiration ${credentials.expiration}")
    val client = ossService.getClient(config.accessKeyId, config.accessKeySecret, "cn-hangzhou")
    // The cast throws ClassCastException if getClient returns any other implementation.
    println("OSS client endpoint: " + (client as OSSClient).endpoint)
    client.shutdown()
    println("endpoints: " + ossService.getEndpoint("cn-hangzhou") + ", " + ossService.getEndpointInternal("cn-hangzhou"))
    // Closing the context stops the application's beans so that main can return.
    context.close()
}
