// Stand-in for the host IDE's API of package com.intellij.openapi.ui, written from this project's calls.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.standin.ComponentTree
import com.intellij.standin.UserInput
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent

/**
 * A dialog: built when shown and printed. Each answer (`--input`) either presses OK (`OK`) or Cancel (`Cancel`, or no
 * answer left), or clicks the row or button with that text in the dialog, after which the dialog is printed again.
 */
abstract class DialogWrapper(project: Project?, canBeParent: Boolean = true) {
  var title: String = ""
  var isOK = false
    private set
  var isModal = true
  var isResizable = false
  val disposable: Disposable = Disposer.newDisposable()
  val okAction: Action = object : AbstractAction("OK") { override fun actionPerformed(e: ActionEvent?) = doOKAction() }
  protected var centerPanel: JComponent? = null
    private set

  protected fun init() { centerPanel = createCenterPanel() }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun doOKAction() { isOK = true }

  open fun isOKActionEnabled(): Boolean = true

  fun setSize(width: Int, height: Int) {}

  fun showAndGet(): Boolean {
    val ok = okAction.getValue(Action.NAME)?.toString() ?: "OK"
    while (true) {
      centerPanel?.let { ComponentTree.print(it, "  ") }
      val answer = UserInput.ask("dialog: $title", listOf(ok, "Cancel"))
      if (answer == null || answer == "Cancel") break
      if (answer == ok || answer == "OK") {
        if (isOKActionEnabled()) doOKAction()
        break
      }
      if (centerPanel?.let { ComponentTree.click(it, answer) } != true) error("no '$answer' in dialog $title")
    }
    Disposer.dispose(disposable)
    return isOK
  }

  /** Shows the dialog; a modeless one is answered the same way as a modal one. */
  fun show() { showAndGet() }
}
