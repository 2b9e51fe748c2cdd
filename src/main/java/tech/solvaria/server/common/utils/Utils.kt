package tech.solvaria.server.common.utils

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.time.LocalDateTime
import java.time.ZoneOffset

object Utils {
    /**
     * Writes params, requests, responses and entities as JSON; entities hold LocalDateTime.
     */
    val objectMapper = jacksonObjectMapper().registerModule(JavaTimeModule())

    /**
     * Reads the time as GMT+8 wall-clock time and gives its Unix timestamp in milliseconds.
     */
    fun localDateTimeToGmt8UnixTimestamp(time: LocalDateTime): Long =
        time.toInstant(ZoneOffset.ofHours(8)).toEpochMilli()
}
