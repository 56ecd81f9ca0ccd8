package com.intellij.dataspell.jupyter.customCells.variables.ui

import org.jetbrains.annotations.ApiStatus
import javax.swing.JComponent

@ApiStatus.Internal
abstract class JupyterVariableCellComponent<T> {
  /**
   * Only one listener is held; a later call to setStateListener replaces the earlier one.
   */
  private var listener: ((T) -> Unit)? = null

  fun setStateListener(listener: (T) -> Unit) {
    this.listener = listener
  }

  /**
   * Does nothing until a listener has been set; the listener receives the current state.
   */
  fun notifyStateChanged() {
    listener?.invoke(state)
  }

  internal abstract fun build(): JComponent

  internal abstract var state: T

  internal abstract fun requiresSettings(data: T): Boolean
}
