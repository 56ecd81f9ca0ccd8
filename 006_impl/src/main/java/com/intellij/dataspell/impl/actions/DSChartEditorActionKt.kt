/*
 * Reads a file's bytes as UTF-8 on the IO dispatcher and converts them with vegaLiteToChartData.
 * Any thrown error is logged and turned into a null result.
 */
@file:JvmName("DSChartEditorActionKt")

package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.charteditor.DSChartData
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * lookupClass resolves to this file's facade class, so the logger is named after it.
 */
private val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

suspend fun readVegaJson(file: VirtualFile): DSChartData? {
  return withContext(Dispatchers.IO) {
    try {
      val fileText = file.contentsToByteArray().toString(Charsets.UTF_8)
      vegaLiteToChartData(fileText)
    } catch (t: Throwable) {
      logger.error("Error while reading/parsing JSON: ${file.path}", t)
      null
    }
  }.also {
    // The result is logged at debug level, including a null result.
    logger.debug("chartData:$it")
  }
}
