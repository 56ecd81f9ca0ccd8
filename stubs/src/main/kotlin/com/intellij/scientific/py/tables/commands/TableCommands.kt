// Stand-in for the host IDE's API of package com.intellij.scientific.py.tables.commands, written from this project's calls.
package com.intellij.scientific.py.tables.commands

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.utils.exceptions.DSTableRateExceededException
import com.jetbrains.python.debugger.PyFrameAccessor

/** Reads the DF_INFO answer of the kernel helper: {"rows": n, "columns": [...], "dtypes": [...]}. */
fun parseDynamicDataFrameInfo(raw: String, type: DSTableDataType): DSDataFrameInfo {
  val json = jacksonObjectMapper().readTree(raw.trim())
  return DSDataFrameInfo(json.get("columns").map { it.asText() }, json.get("dtypes").map { it.asText() }, json.get("rows").asInt())
    .also { it.tableType = type }
}

/** Reads a pandas HTML table: each body row's cells after the index cell, column by column; NaN cells are null. */
fun parseTableHtmlToData(dataId: DataId, html: String): DSTableRawData {
  val body = html.substringAfter("<tbody>", "").substringBefore("</tbody>")
  val rows = Regex("<tr>(.*?)</tr>", RegexOption.DOT_MATCHES_ALL).findAll(body).map { row ->
    Regex("<td>(.*?)</td>", RegexOption.DOT_MATCHES_ALL).findAll(row.groupValues[1]).map { cell ->
      cell.groupValues[1].trim().takeUnless { it == "NaN" }
        ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&#39;", "'")?.replace("&amp;", "&")
    }.toList()
  }.toList()
  val columnCount = rows.maxOfOrNull { it.size } ?: 0
  return DSTableRawData(dataId, (0 until columnCount).map { c -> rows.map { it.getOrNull(c) } })
}

/** Runs table commands through the debugger's frame; an answer above [MAX_ANSWER] characters is refused. */
class PyDebugProtocolTableCommandExecutor(private val frameAccessor: PyFrameAccessor) : DSTableCommandExecutor {
  override fun execute(code: String): String {
    val answer = frameAccessor.evaluateSilently(code)
    if (answer.length > MAX_ANSWER) throw DSTableRateExceededException("answer of ${answer.length} characters")
    return answer
  }

  companion object {
    const val MAX_ANSWER = 20_000_000
  }
}
