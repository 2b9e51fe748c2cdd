/*
 * Obtains temporary STS credentials by assuming a RAM role, and builds OSS endpoint names and
 * clients for a region. ossSts creates a fresh ACS client from the caller's key pair on every call
 * and shuts it down before returning, so no client is kept between calls.
 */
package tech.solvaria.aliyun.oss.service

import com.aliyun.oss.OSS
import com.aliyun.oss.OSSClientBuilder
import com.aliyuncs.DefaultAcsClient
import com.aliyuncs.auth.sts.AssumeRoleRequest
import com.aliyuncs.auth.sts.AssumeRoleResponse
import com.aliyuncs.http.MethodType
import com.aliyuncs.profile.DefaultProfile

import org.slf4j.Logger
import org.springframework.stereotype.Service

import tech.solvaria.aliyun.oss.service.dto.StsParam
import tech.solvaria.server.common.utils.LoggerDelegate

@Service
class OSSService {
    private val logger: Logger by LoggerDelegate()

    fun ossSts(param: StsParam): AssumeRoleResponse {
        val profile = DefaultProfile.getProfile(param.regionId, param.accessKeyId, param.accessKeySecret)
        val client = DefaultAcsClient(profile)

        try {
            val request = AssumeRoleRequest()
            request.sysMethod = MethodType.POST
            request.roleArn = param.roleArn
            request.roleSessionName = param.roleSessionName
            request.durationSeconds = param.expireSeconds
            return client.getAcsResponse(request)
        } finally {
            // Runs whether getAcsResponse returns or throws.
            client.shutdown()
        }
    }

    /**
     * 获取 Endpoint
     */
    fun getEndpointInternal(regionId: String) = "oss-$regionId-internal.aliyuncs.com"

    /**
     * Public form of the internal name; regionId cn-hangzhou gives oss-cn-hangzhou.aliyuncs.com.
     */
    fun getEndpoint(regionId: String) = "oss-$regionId.aliyuncs.com"

    fun getClient(
        accessKey: String,
        accessKeySecret: String,
        regionId: String
    ): OSS {
        // Uses the internal endpoint, not getEndpoint, and leaves the returned client open for the
        // caller.
        return OSSClientBuilder().build(getEndpointInternal(regionId), accessKey, accessKeySecret)
    }
}
