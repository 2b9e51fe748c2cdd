/*
 * Spring Data CRUD repository for SmsEntity records, keyed by Int identifiers.
 */
package tech.solvaria.aliyun.sms.service.db.repository

import org.springframework.data.repository.CrudRepository

import tech.solvaria.aliyun.sms.service.db.sql.entity.SmsEntity

interface SmsEntityRepository : CrudRepository<SmsEntity, Int> {}
