/*
 * Base class for the Swing widget of a variable cell. Subclasses build the component and move
 * state of type T in and out of it, and notifyStateChanged passes the current state to the one
 * registered listener.
 */
package com.intellij.dataspell.jupyter.customCells.variables.ui

import org.jetbrains.annotations.ApiStatus
import javax.swing.JComponent

@ApiStatus.Internal
abstract class JupyterVariableCellComponent<T> {
  private var listener: ((T) -> Unit)? = null

  fun setStateListener(listener: (T) -> Unit) {
    this.listener = listener
  }

  fun notifyStateChanged() {
    listener?.invoke(getState())
  }

  internal abstract fun build(): JComponent

  internal abstract fun setState(data: T)

  internal abstract fun getState(): T

  internal abstract fun requiresSettings(data: T): Boolean
}
