/*
 * A property delegate that reads and writes through the supplied lambdas and triggers a full
 * restart after a real change.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.openapi.project.Project
import kotlin.reflect.KProperty

class PostChangeRestartDelegate<T>(
  private val project: Project,
  private val getter: () -> T,
  private val setter: (T) -> Unit,
) {
  operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
    return getter()
  }

  operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) {
    // Assigning an equal value skips both the write and the restart, avoiding needless server
    // restarts.
    if (getter() != newValue) {
      setter(newValue)
      JupyterLspSettings.postChangeRestart(project)
    }
  }
}
