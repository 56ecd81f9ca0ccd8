/*
 * Flattens a Jupyter notebook into one plain-text script in which each cell is preceded by a "#%%"
 * header line. It works from either raw notebook JSON or a parsed JupyterNotebook. The JSON path
 * parses with Jackson and keeps only markdown and code cells. For each kept cell,
 * cellHeaderAndSource supplies the header suffix and the source lines. The other path marks code
 * cells "#%%" and every other cell "#%%x".
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

val cellMapping = mapOf(
  "markdown" to " md",
  "code" to ""
)

/**
 * Returns the header suffix and the source lines. A cell missing "source" yields an empty list,
 * unless it is an SQL cell, where a missing "source" throws.
 */
fun cellHeaderAndSource(cell: JsonNode): Pair<String, MutableList<String>> {
  if (cell.has("metadata")) {
    val metadata = cell["metadata"]
    if (metadata.has("SqlCellData")) {
      // SQL cells: the first source line is skipped
      val source = cell["source"]!!
      val list = source.drop(1).map { it.asText() }.toMutableList()
      return " sql" to list
    }
  }
  val source = mutableListOf<String>()
  if (cell.has("source")) {
    val sourceElement = cell["source"]
    if (sourceElement.isArray)
      source.addAll(sourceElement.map { it.asText() })
    else if (sourceElement.isTextual)
      source.add(sourceElement.asText())
  }
  // The non-null assertion throws for any cell type other than markdown or code, so callers must
  // filter first.
  return cellMapping[cell["cell_type"].asText()]!! to source
}

fun extractTextFromNotebookJson(notebookJson: String): String {
  return try {
    val mapper = jacksonObjectMapper()
    val notebook: JsonNode = mapper.readValue(notebookJson)
    val cellContents = mutableListOf<String>()
    // If "cells" is missing, this loop throws, and the catch below returns the input instead.
    for (cell in notebook["cells"]) {
      val cellObj = cell
      val cellType = cellObj["cell_type"].asText()
      if (listOf("markdown", "code").contains(cellType)) {
        val (header, source) = cellHeaderAndSource(cellObj)
        // Source lines keep their own newlines, so they are joined with no separator. For example,
        // markdown ["# T\n","x"] becomes "#%% md\n# T\nx".
        source.add(0, "#%%" + header + "\n")
        cellContents.add(source.joinToString("").trim())
      }
    }
    cellContents.joinToString("\n")
  }
  catch (e: Exception) {
    notebookJson
  }
}

fun extractTextFromNotebook(notebook: JupyterNotebook): String {
  val cells = mutableListOf<String>()
  for (cell in notebook.computeCells()) {
    if (cell.cellTypeProvider.jupyterCellType == JupyterCellType.CODE) {
      cells.add("#%%\n" + cell.source)
    }
    else {
      cells.add("#%%x\n" + cell.source)
    }
  }
  return cells.joinToString("\n")
}
