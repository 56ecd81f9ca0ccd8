/*
 * Converts plot specs between Kotlin values and kotlinx.serialization JSON trees. Column lists
 * become an array of row objects, and JSON objects become nested HashMaps and Lists. Maps, lists
 * and primitives become pretty-printed JSON text through the shared prettyPrint instance.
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
    fun toVegaLiteDataValues(aa: List<Pair<String, List<Any?>>>): JsonArray {
        if (aa.isEmpty()) {
            return JsonArray(emptyList())
        }

        // The first column's size sets the row count, and require throws IllegalArgumentException
        // if any column differs; e.g. x=[1,2] and y=["a",null] give
        // [{"x":1,"y":"a"},{"x":2,"y":null}].
        val maxRows = aa.first().second.size
        require(aa.all { it.second.size == maxRows }) {
            "All columns must have the same number of rows."
        }

        return JsonArray(buildList {
            repeat(maxRows) { rowIndex ->
                add(JsonObject(buildMap {
                    aa.forEach { (columnName, values) ->
                        put(columnName, when (val value = values[rowIndex]) {
                            null -> JsonNull
                            is Number -> JsonPrimitive(value)
                            is Boolean -> JsonPrimitive(value)
                            else -> JsonPrimitive(value.toString())
                        })
                    }
                }))
            }
        })
    }

    /**
     * Keys whose value converts to null (JSON null) are dropped here, while nulls inside arrays
     * are kept as list elements.
     */
    fun convertJsonObject(jsonObject: JsonObject): HashMap<String, Any>
            = jsonObject.mapNotNull { (key, element) ->
        convertJsonElement(element)?.let { key to it }
    }.toMap(HashMap())

    private fun convertJsonElement(element: JsonElement): Any? = when (element) {
        is JsonObject -> convertJsonObject(element)
        is JsonArray -> element.map { convertJsonElement(it) }
        // JsonNull is itself a JsonPrimitive, so it has to be matched first
        JsonNull -> null
        is JsonPrimitive -> when {
            element.isString -> element.content
            // Booleans are tested before numbers, and the double test comes before the long test,
            // so a literal 3 comes back as the Double 3.0.
            element.booleanOrNull != null -> element.boolean
            element.doubleOrNull != null -> element.double
            element.longOrNull != null -> element.long
            else -> element.content
        }
    }

    /**
     * Same as dumpToJson followed by prettyPrint, so unsupported value types throw the same
     * AssertionError.
     */
    fun dumpAsJsonString(spec: Map<String, Any?>): String {
        val jsonSpec = dumpToJson(spec)
        return prettyPrint(jsonSpec)
    }

    fun prettyPrint(jsonSpec: JsonElement): String = prettyPrint.encodeToString(jsonSpec)

    internal val prettyPrint = Json {
        prettyPrint = true
    }

    @Suppress("UNCHECKED_CAST")
    fun dumpToJson(x: Any?): JsonElement {
        return when (x) {
            null -> JsonNull
            is List<*> -> JsonArray(x.map { dumpToJson(it) })
            is Map<*, *> -> JsonObject((x as Map<String, Any?>).mapValues { dumpToJson(it.value) })
            is Number -> JsonPrimitive(x)
            is String -> JsonPrimitive(x)
            is Boolean -> JsonPrimitive(x)
            else -> throw AssertionError("Unknown type $x")
        }
    }

    /**
     * The cast fails with ClassCastException when the JSON root is an array or primitive rather
     * than an object.
     */
    fun parseJsonString(jsonContent: String): JsonObject = Json.parseToJsonElement(jsonContent) as JsonObject
}
