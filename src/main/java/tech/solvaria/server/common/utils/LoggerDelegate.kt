package tech.solvaria.server.common.utils

import kotlin.reflect.KProperty

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Gives the slf4j Logger of the class that owns the delegated property.
 */
class LoggerDelegate {
    operator fun getValue(thisRef: Any, property: KProperty<*>): Logger =
        LoggerFactory.getLogger(thisRef.javaClass)
}
