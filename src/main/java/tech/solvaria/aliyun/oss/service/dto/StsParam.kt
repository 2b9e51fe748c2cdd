/*
 * Inputs for OSSService.ossSts; expireSeconds becomes the requested credential duration in
 * seconds.
 */
package tech.solvaria.aliyun.oss.service.dto

data class StsParam(
    val accessKeyId: String,
    val accessKeySecret: String,
    val regionId: String,
    val roleArn: String,
    val roleSessionName: String,
    val expireSeconds: Long
)
