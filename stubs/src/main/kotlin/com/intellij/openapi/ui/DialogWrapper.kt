// Stand-in for the host IDE's API of package com.intellij.openapi.ui, written from this project's calls.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.standin.UserInput
import javax.swing.JComponent

/** A modal dialog: built when shown; `--input OK` (or any answer but Cancel) presses OK. */
abstract class DialogWrapper(val project: Project?, canBeParent: Boolean = true) {
  var title: String = ""
  var isOK = false
    private set
  protected var centerPanel: JComponent? = null
    private set
  val rootPane = javax.swing.JRootPane()
  /** Disposed when the dialog closes. */
  val disposable: Disposable = Disposer.newDisposable()

  protected fun init() { centerPanel = createCenterPanel() }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun doOKAction() { isOK = true }

  open fun getPreferredFocusedComponent(): JComponent? = null
  protected open fun getDimensionServiceKey(): String? = null

  /** Shows the dialog without waiting: what is in it asks for its own answers; close() ends it. */
  fun show() = println("dialog: $title")

  fun close(exitCode: Int) {
    isOK = exitCode == OK_EXIT_CODE
    println("dialog closed: $title (${if (isOK) "OK" else "Cancel"})")
    Disposer.dispose(disposable)
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }

  fun showAndGet(): Boolean {
    if (UserInput.ask("dialog: $title", listOf("OK", "Cancel")).let { it != null && it != "Cancel" }) doOKAction()
    return isOK
  }
}
