package tech.solvaria.server.common.base

/**
 * A service's answer: no status is success, else the status tells which failure happened.
 */
data class DataResponse<T>(val status: Enum<*>? = null)
