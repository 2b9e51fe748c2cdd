/*
 * Holds the SMS region and access key pair, bound from properties under service.aliyun.sms and
 * read when the SMS client profile is built.
 */
package tech.solvaria.aliyun.sms.service.service

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "service.aliyun.sms")
data class SmsServiceConfig(
    var aliAccessKeyId: String = "",
    var aliAccessKeySecret: String = "",
    var aliSmsRegionId: String = ""
)
