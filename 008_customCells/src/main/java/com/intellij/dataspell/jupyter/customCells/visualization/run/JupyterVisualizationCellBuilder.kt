/*
 * Forces a refresh of a notebook cell's visualization in the currently selected text editor by
 * changing that cell's selection or hover state.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.run

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateVisualizationCell(cell: JupyterCell, project: Project) {
    val fileEditorManager = FileEditorManagerEx.getInstanceExAsync(project)
    // The editor lookup and the state changes run on the EDT.
    withContext(Dispatchers.EDT) {
        fileEditorManager.selectedTextEditor?.let {
            // Nothing happens without an index or an inlay manager; an unselected cell gets
            // selected, while a selected one has its hover flag toggled, so some state always
            // changes.
            cell.index?.toInt()?.let { index ->
                NotebookCellInlayManager.get(it)?.getCell(index)?.let {
                    // crazy hack to force visualization cell update
                    if (!it.isSelected.get()) it.isSelected.set(true)
                    else it.isHovered.apply { set(!get()) }
                }
            }
        }
    }
}
