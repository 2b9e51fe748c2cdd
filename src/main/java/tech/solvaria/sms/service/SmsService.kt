/*
 * Accepts an SMS send with null status at once; the stored row settles later.
 */
package tech.solvaria.sms.service

import tech.solvaria.server.common.base.DataResponse
import tech.solvaria.sms.service.dto.SmsParam

interface SmsService {
    fun sendSms(param: SmsParam): DataResponse<Any>
}
