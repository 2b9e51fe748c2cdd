/*
 * Maps one row of the voice_msgs table through Spring Data Relational, keeping a voice message's
 * target, template and contents together with the outcome of sending it and the outcome of the
 * call.
 */
package tech.solvaria.aliyun.voice.msg.db.sql.entity

import java.time.LocalDateTime

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Table

/**
 * An id of 0 marks the entity as new, so saving it inserts a row and takes the generated id.
 * createAt and updateAt default to when the object is built, not to the database's clock.
 */
@Table("voice_msgs")
data class VoiceMsg(
    @Id
    var id: Int = 0,
    var msgId: String,
    var phone: String,
    var calledNumber: String?,
    var operation: String?,
    var voiceProduct: Long,
    var templateId: String,
    var sendContents: String,
    var sendAt: LocalDateTime?,
    var requestId: String?,
    var callId: String?,
    var sendStatus: String,
    var sendCode: String?,
    var sendMsg: String?,
    var callStatus: String,
    var callCode: String?,
    var callErrMsg: String?,
    var voiceDetailContent: String?,
    var voiceReportContent: String?,
    var createAt: LocalDateTime? = LocalDateTime.now(),
    var updateAt: LocalDateTime? = LocalDateTime.now(),
)
