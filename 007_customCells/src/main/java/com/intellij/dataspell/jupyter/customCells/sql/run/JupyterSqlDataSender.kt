/*
 * Delivers one chunk of generated Python code, possibly returning a Job.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import kotlinx.coroutines.Job

interface JupyterSqlDataSender {
  suspend fun send(chunkCode: String): Job?
}
