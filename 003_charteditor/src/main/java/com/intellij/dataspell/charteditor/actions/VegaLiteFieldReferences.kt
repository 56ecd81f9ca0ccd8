package com.intellij.dataspell.charteditor.actions

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val FIELD_SPECIAL = Regex("""[\\.\[\]]""")
private val BRACKETED = Regex("""^\['.*']$""")

/**
 * For example, "a.b" becomes "a\.b" and "x[0]" becomes "x\[0\]". "['a.b']" is left as is.
 */
private fun escapeField(name: String): String = if (BRACKETED.matches(name)) name else name.replace(FIELD_SPECIAL) { "\\" + it.value }

/**
 * This reverses the escaping: "a\.b" gives "a.b", and "['it\'s']" gives "it's".
 */
private fun unescapeField(name: String): String =
  Regex("""^\['(.*)']$""").matchEntire(name)?.groupValues?.get(1)?.replace("\\'", "'") ?: name.replace(Regex("""\\(.)"""), "$1")

/**
 * Only encodings at the top level or under layer, hconcat, vconcat, concat or spec are
 * transformed. All other keys are copied unchanged.
 */
private fun JsonElement.mapEncodings(transform: (JsonObject) -> JsonObject): JsonElement = when (this) {
  is JsonObject -> JsonObject(mapValues { (key, value) ->
    when (key) {
      "encoding" -> (value as? JsonObject)?.let(transform) ?: value
      "layer", "hconcat", "vconcat", "concat", "spec" -> value.mapEncodings(transform)
      else -> value
    }
  })
  is JsonArray -> JsonArray(map { it.mapEncodings(transform) })
  else -> this
}

/**
 * Escapes `.`, `[`, `]` and `\` in the field names of the encodings (also in layers and the like), so that
 * Vega-Lite reads a column named `a.b` as that column and not as the nested field `b` of `a`. A field in the
 * bracket form `['a.b']` is already escaped and stays.
 */
fun escapeVegaLiteFieldReferences(spec: JsonObject): JsonObject = spec.mapEncodings { encoding ->
  fun escapeChannel(channel: JsonElement): JsonElement = when (channel) {
    is JsonObject -> (channel["field"] as? JsonPrimitive)?.takeIf { it.isString }
      ?.let { JsonObject(channel + ("field" to JsonPrimitive(escapeField(it.content)))) } ?: channel
    is JsonArray -> JsonArray(channel.map(::escapeChannel))
    else -> channel
  }
  // An array channel has each of its items escaped. Channels without a string field stay as they
  // are.
  JsonObject(encoding.mapValues { (_, channel) -> escapeChannel(channel) })
} as JsonObject

/**
 * Gives the x and y channels that have a field and no title a title from the field's plain name (with the
 * aggregate, as in "sum of b"), so the axes do not show escaped field names.
 */
fun addAxisTitles(spec: JsonObject): JsonElement = spec.mapEncodings { encoding ->
  JsonObject(encoding.mapValues { (name, channel) ->
    val def = channel as? JsonObject
    val field = (def?.get("field") as? JsonPrimitive)?.content
    val hasTitle = def?.containsKey("title") == true || (def?.get("axis") as? JsonObject)?.containsKey("title") == true
    // Only x and y get a title. An existing title on the channel or on its axis is kept.
    if (name !in setOf("x", "y") || def == null || field == null || hasTitle) channel
    else {
      val aggregate = (def["aggregate"] as? JsonPrimitive)?.content
      // For example, field "a\.b" with aggregate "sum" gives the title "sum of a.b".
      JsonObject(def + ("title" to JsonPrimitive(if (aggregate == null) unescapeField(field) else "$aggregate of ${unescapeField(field)}")))
    }
  })
}
