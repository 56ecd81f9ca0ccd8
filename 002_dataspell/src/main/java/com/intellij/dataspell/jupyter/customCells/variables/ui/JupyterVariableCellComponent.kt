package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.openapi.observable.properties.ObservableProperty
import javax.swing.JComponent

/**
 * Provides UI and logic to the internals of a cell. Contents with which the user can interact, e.g. buttons.
 * Interactions are designed to trigger updates of cell source.
 */
abstract class JupyterVariableCellComponent<T : Any> {
  /**
   * State change listener. State listener is called on internal state change (e.g. user updated text field).
   */
  private var listener: ((T) -> Unit)? = null

  /**
   * Sets state change listener that should be called each time internal state changes
   */
  fun setStateListener(listener: (T) -> Unit) {
    // Only one listener is kept; a later call replaces the earlier one.
    this.listener = listener
  }

  /**
   * Calls the state change listener. Should be called each time the state changes.
   *
   * The caller should not call the callback on external state changes.
   * In practise it means that [setState] should not call the listener.
   */
  fun notifyStateChanged() {
    // Sends a freshly built state rather than a cached one, so the listener always sees what the
    // component holds right now. Does nothing until a listener is set.
    listener?.invoke(getState())
  }

  /**
   * Builds the UI of a metadata component. Changing the state here, setting also fields, should not call change listeners.
   */
  internal abstract fun build(requiresExecution: ObservableProperty<Boolean>): JComponent

  /**
   * Sets the metadata state. Setting this field should not call the state change listener.
   */
  internal abstract fun setState(data: T)

  /**
   * Builds the current metadata state. Should be called whenever a state change is detected.
   */
  internal abstract fun getState(): T

  /**
   * Whether a cell requires custom setup, e.g. dialog to edit some settings. For example, it can be used
   * to check if a user just inserted a new cell and it should be used as a signal for displaying a dialog.
   */
  internal abstract fun requiresSettings(data: T): Boolean
}
