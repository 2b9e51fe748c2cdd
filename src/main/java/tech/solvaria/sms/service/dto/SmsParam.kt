package tech.solvaria.sms.service.dto

/**
 * content holds the template's parameters as a JSON string.
 */
data class SmsParam(
    val phone: String,
    val signName: String,
    val templateId: String,
    val operation: String,
    val content: String
)
