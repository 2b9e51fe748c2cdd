/*
 * Spring Data repository giving CRUD access to VoiceMsg entities keyed by Int ids.
 */
package tech.solvaria.aliyun.voice.msg.db.sql.repository

import org.springframework.data.repository.CrudRepository
import tech.solvaria.aliyun.voice.msg.db.sql.entity.VoiceMsg

interface VoiceMsgRepository : CrudRepository<VoiceMsg, Int> {
    /**
     * Spring Data derives this query from the method name and returns null when no row has the
     * msgId.
     */
    fun findByMsgId(msgId: String): VoiceMsg?
}
