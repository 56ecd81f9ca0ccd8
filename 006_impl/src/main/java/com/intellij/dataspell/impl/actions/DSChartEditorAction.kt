/*
 * Opens a chart editor for a JSON file. update shows the action only when the feature flag is on,
 * a project exists and the selected file is a non-directory with a case-insensitive "json"
 * extension. actionPerformed repeats the file checks, then launches a coroutine that reads and
 * parses the file through readVegaJson before opening the editor.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.dataspell.charteditor.openChartEditor
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DSChartEditorAction : DumbAwareAction(DataSpellImplBundle.message("action.DSChartEditorAction.text")) {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    if (!isFeatureEnabled()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val project = e.project
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    val isJson = file != null && !file.isDirectory && "json".equals(file.extension, ignoreCase = true)
    e.presentation.isEnabledAndVisible = project != null && isJson
  }

  override fun actionPerformed(e: AnActionEvent) {
    // These checks are repeated because actionPerformed reads its own event data and cannot rely
    // on what update saw.
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    if (file.isDirectory) return
    if (!"json".equals(file.extension, ignoreCase = true)) return

    val project = e.project ?: return

    val manager = FileEditorManager.getInstance(project)

    currentThreadCoroutineScope().launch {
      // A null result means reading or parsing failed and was already logged, so no editor opens.
      val chartData = readVegaJson(file) ?: return@launch
      // Opening the editor is UI work, so it is switched to the EDT after the background parse.
      withContext(Dispatchers.EDT) {
        openChartEditor(chartData, file, manager)
      }
    }
  }
}
