/*
 * Converts plot specs between kotlinx.serialization JSON trees and plain Kotlin maps, lists and
 * primitives, and reads and writes JSON text. Parsing goes parseJsonString then convertJsonObject,
 * while output goes dumpToJson then prettyPrint. Both directions share the one Json configuration
 * held in prettyPrint.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object PlotSpecsUtil {
    fun convertJsonObject(jsonObject: JsonObject): MutableMap<String, Any?> {
        // A LinkedHashMap keeps the keys in their JSON order.
        return jsonObject.mapValuesTo(LinkedHashMap()) { convertJsonElement(it.value) }
    }

    // JsonNull is itself a JsonPrimitive, so it has to be matched first
    private fun convertJsonElement(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonObject -> convertJsonObject(element)
        is JsonArray -> element.map { convertJsonElement(it) }
        is JsonPrimitive -> {
            when {
                element.isString -> element.content
                // Strings are tested first, so a quoted "true" stays a String. The double test
                // also accepts integer literals, so 42 comes back as the Double 42.0.
                element.booleanOrNull != null -> element.boolean
                element.doubleOrNull != null -> element.double
                element.longOrNull != null -> element.long
                else -> element.content
            }
        }
    }

    fun dumpAsJsonString(spec: Map<String, Any>): String {
        return prettyPrint(dumpToJson(spec))
    }

    fun prettyPrint(jsonSpec: JsonElement): String {
        return prettyPrint.encodeToString(jsonSpec)

    }

    internal val prettyPrint: Json = Json {
        prettyPrint = true
        // This lets NaN and Infinity be written as JSON instead of failing to encode.
        allowSpecialFloatingPointValues = true
    }

    fun dumpToJson(x: Any?): JsonElement {
        when (x) {
            // The conversion recurses through nested lists and maps, and it treats every map key
            // as a String.
            null -> return JsonNull
            is List<*> -> return JsonArray(x.map { dumpToJson(it) })
            is Map<*, *> -> return JsonObject((x as Map<String, Any>).mapValues { dumpToJson(it.value) })
            is Number -> return JsonPrimitive(x)
            is String -> return JsonPrimitive(x)
            is Boolean -> return JsonPrimitive(x)
            else -> {
                // Any other value, such as a Char or a Set, is rejected here.
                throw AssertionError("Unknown type " + x)
            }
        }
    }

    /**
     * to convert json string to json object, uses [prettyPrint]
     */
    fun parseJsonString(jsonContent: String): JsonObject {
        // A top-level array such as "[1]" fails this cast with a ClassCastException.
        return prettyPrint.parseToJsonElement(jsonContent) as JsonObject
    }
}
