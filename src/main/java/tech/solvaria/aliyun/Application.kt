package tech.solvaria.aliyun

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories

/**
 * Starts the back end. Repositories come from the db.sql packages only.
 */
@SpringBootApplication
@EnableJdbcRepositories(
    basePackages = [
        "tech.solvaria.aliyun.sms.service.db.sql",
        "tech.solvaria.aliyun.voice.msg.db.sql",
    ]
)
class Application

fun main(args: Array<String>) {
    runApplication<Application>(*args)
}
