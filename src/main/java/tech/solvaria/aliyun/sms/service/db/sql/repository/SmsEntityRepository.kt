/*
 * Spring Data CRUD access to stored SMS records, keyed by an Int id.
 */
package tech.solvaria.aliyun.sms.service.db.sql.repository

import org.springframework.data.repository.CrudRepository

import tech.solvaria.aliyun.sms.service.db.sql.entity.SmsEntity

interface SmsEntityRepository : CrudRepository<SmsEntity, Int>
