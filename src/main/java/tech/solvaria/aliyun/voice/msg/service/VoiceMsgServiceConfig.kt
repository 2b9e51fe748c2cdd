/*
 * Spring-managed bean filled from properties under service.aliyun.voice.msg with the access key
 * pair and endpoint for the voice message service.
 */
package tech.solvaria.aliyun.voice.msg.service

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "service.aliyun.voice.msg")
data class VoiceMsgServiceConfig(
    var accessKeyId: String = "",
    var accessKeySecret: String = "",
    var endpoint: String = ""
)
