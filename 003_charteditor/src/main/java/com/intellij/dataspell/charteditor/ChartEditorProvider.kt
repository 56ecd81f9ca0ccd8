package com.intellij.dataspell.charteditor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Opens a [ChartVirtualFile] in the chart editor, with the actions put on the file, in place of any other editor. */
class ChartEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is ChartVirtualFile

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    // accept lets only a ChartVirtualFile through, so this cast holds.
    val chartFile = file as ChartVirtualFile
    // The actions are null when none were put on the file.
    val panel = DSChartEditor(chartFile.chartData, chartFile.getUserData(CHART_EDITOR_ACTIONS_KEY))
    return ChartFileEditor(project, chartFile, panel).apply { setChartComponent(panel) }
  }

  override fun getEditorTypeId(): String = "dataspell.chart.editor"

  /**
   * The chart editor replaces the default editor rather than opening beside it.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
