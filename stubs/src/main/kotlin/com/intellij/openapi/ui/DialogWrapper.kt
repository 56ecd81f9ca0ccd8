// Stand-in for the host IDE's API of package com.intellij.openapi.ui, written from this project's calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import com.intellij.standin.UserInput
import javax.swing.JComponent

/** A modal dialog: built when shown; `--input OK` (or any answer but Cancel) presses OK. */
abstract class DialogWrapper(val project: Project?, canBeParent: Boolean = true) {
  var title: String = ""
  var isOK = false
    private set
  protected var centerPanel: JComponent? = null
    private set

  protected fun init() { centerPanel = createCenterPanel() }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun doOKAction() { isOK = true }

  fun showAndGet(): Boolean {
    if (UserInput.ask("dialog: $title", listOf("OK", "Cancel")).let { it != null && it != "Cancel" }) doOKAction()
    return isOK
  }
}
