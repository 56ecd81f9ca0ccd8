// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.controllers.selfUpdate, written from this project's calls.
package com.intellij.notebooks.visualization.controllers.selfUpdate

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName

/** Keeps its own inlays of one cell up to date. */
interface SelfManagedCellController : Disposable {
  fun checkAndRebuildInlays()
  override fun dispose() {}
}

/** Makes the controller of a cell it handles; the editor asks each registered factory for each cell. */
interface SelfManagedControllerFactory {
  fun createController(editorCell: EditorCell): SelfManagedCellController?

  companion object {
    val EP_NAME = ExtensionPointName<SelfManagedControllerFactory>("com.intellij.notebooks.visualization.selfManagedControllerFactory")
  }
}
