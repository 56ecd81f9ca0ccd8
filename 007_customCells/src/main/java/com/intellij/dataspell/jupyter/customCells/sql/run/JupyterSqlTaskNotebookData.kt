/*
 * Holds one set of per-notebook SQL timestamps, attached as user data on the notebook file. The
 * interrupt listener calls updateInterruptedTime. The executor service compares task creation
 * times against lastInterruptedTime and suspends in awaitInterruptionAfter.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.util.getOrCreateUserData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlin.math.max

class JupyterSqlTaskNotebookData {
  val time = TimestampGenerator()

  /**
   * -1 means no interruption yet, so a creation time of -1 or more is not stale.
   */
  private val _lastInterruptedTime = MutableStateFlow(-1)

  val lastInterruptedTime: StateFlow<Int>
    get() = _lastInterruptedTime

  suspend fun awaitInterruptionAfter(time: Int) {
    // Returns immediately when the current value already exceeds time.
    lastInterruptedTime.first { it > time }
  }

  fun updateInterruptedTime() {
    val newTime = time.generateNew()
    // max keeps the value from moving backwards when updates race.
    _lastInterruptedTime.update { max(newTime, it) }
  }
}

private val key = Key.create<JupyterSqlTaskNotebookData>("com.intellij.dataspell.jupyter.customCells.sql.run.jupyterExecutionTaskData")

val BackedNotebookVirtualFile.jupyterSqlData: JupyterSqlTaskNotebookData
  get() = (file as UserDataHolderEx).getOrCreateUserData(key) { JupyterSqlTaskNotebookData() }
