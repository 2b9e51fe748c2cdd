/*
 * Row of the sms table, recording one message sent to a phone with its signature, template,
 * content, status and optional error text.
 */
package tech.solvaria.aliyun.sms.service.db.sql.entity

import java.time.LocalDateTime

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Table

import tech.solvaria.sms.SmsStatus

/**
 * When not given, id defaults to 0 and both timestamps default to the moment the object is
 * constructed.
 */
@Table("sms")
data class SmsEntity(
    @Id
    var id: Int = 0,
    var uuid: String,
    var phone: String,
    var signName: String,
    var templateId: String,
    var operation: String,
    var content: String,
    var status: SmsStatus, // enum
    var errMsg: String?, // error message
    var createAt: LocalDateTime? = LocalDateTime.now(),
    var updateAt: LocalDateTime? = LocalDateTime.now(),
)
