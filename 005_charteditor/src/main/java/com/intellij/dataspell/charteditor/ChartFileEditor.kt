/*
 * Wraps a ready-made Swing container as a file editor for one ChartVirtualFile, always reporting
 * it unmodified and valid. The chart panel is attached after construction through
 * setChartComponent. Editor state, property listeners and user data are accepted but ignored.
 */
package com.intellij.dataspell.charteditor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

class ChartFileEditor(
  private val project: Project,
  private val virtualFile: ChartVirtualFile,
  private val container: JComponent,
) : FileEditor, DumbAware {

  private var chartComponent: DSChartEditor? = null

  fun setChartComponent(component: DSChartEditor) {
    chartComponent = component
  }

  override fun getFile(): VirtualFile = virtualFile

  override fun getComponent(): JComponent = container

  /**
   * Until setChartComponent is called, focus falls back to the outer container.
   */
  override fun getPreferredFocusedComponent(): JComponent = chartComponent ?: container

  override fun getName(): String = "ChartEditor"

  override fun setState(state: FileEditorState) {}

  override fun isModified(): Boolean = false

  override fun isValid(): Boolean = true

  override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

  override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

  /**
   * Notifies the chart panel, then clears the reference, so a second dispose does nothing.
   */
  override fun dispose() {
    chartComponent?.onEditorDispose()
    chartComponent = null
  }

  override fun <T : Any?> getUserData(key: Key<T>): T? = null

  override fun <T : Any?> putUserData(key: Key<T>, value: T?) {}
}
