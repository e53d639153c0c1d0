package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonObjectMapper

/** The JSON mapper of the wire types: Jackson 3 with the Kotlin module. */
object Json {
    val mapper: ObjectMapper = jacksonObjectMapper()

    /** [value] as JSON text. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
