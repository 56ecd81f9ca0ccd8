/*
 * Shared pieces for the viewer: its minimum size, its data keys, copying a spec to the clipboard,
 * merging rows into a spec and parsing a JSON object.
 */
@file:JvmName("LetsPlotEDAViewerKt")

package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.Key
import kotlin.jvm.JvmField
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal const val minimalSize = 300

@JvmField
val AI_LETS_PLOT_KEY: DataKey<LetsPlotEDAViewer> = DataKey.create("LetsPlotEDAViewer")
@JvmField
val SELECTED_CELL_KEY: Key<JupyterCell> = Key.create("LetsPlotEDAViewer.SelectedCell")

fun copySpecToClipboard(spec: Map<String, Any>) {
  val strSpec = PlotSpecsUtil.dumpAsJsonString(spec)
  CopyPasteManager.copyTextToClipboard(strSpec)
}

/**
 * Copies the spec, keeping key order. Rows are added as {values: rows} only when rows exist and
 * "data" is absent or null, so embedded data wins. For example, {mark: bar} with one row gains
 * data.
 */
internal fun withData(vegaSpec: Map<String, Any?>, data: List<Map<String, Any?>>): MutableMap<String, Any?> {
  val mutable = LinkedHashMap(vegaSpec)
  if (data.isNotEmpty()) {
    if (mutable["data"] == null) {
      mutable["data"] = mapOf("values" to data)
    }
  }
  return mutable
}

/**
 * Throws ClassCastException when the JSON is valid but not an object, such as an array.
 */
internal fun parseJsonString(jsonContent: String): JsonObject = Json.parseToJsonElement(jsonContent) as JsonObject
