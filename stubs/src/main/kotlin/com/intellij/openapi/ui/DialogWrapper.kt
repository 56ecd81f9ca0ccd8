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
 * A dialog: built when shown and printed. An answer (`--input`) with the text of a row or button in the dialog clicks
 * it, and the dialog is printed again; `Cancel` (or no answer left) cancels; any other answer presses OK.
 */
abstract class DialogWrapper(project: Project?, canBeParent: Boolean = true) {
  var title: String = ""
  var isOK = false
    private set
  var isModal = true
  var isResizable = false
  val okAction: Action = object : AbstractAction("OK") { override fun actionPerformed(e: ActionEvent?) = doOKAction() }
  protected var centerPanel: JComponent? = null
    private set
  val rootPane = javax.swing.JRootPane()
  /** Disposed when the dialog closes. */
  val disposable: Disposable = Disposer.newDisposable()

  protected fun init() { centerPanel = createCenterPanel() }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun doOKAction() { isOK = true }

  open fun isOKActionEnabled(): Boolean = true

  /**
   * Ignored here; the IDE resizes the dialog.
   */
  fun setSize(width: Int, height: Int) {}
  open fun getPreferredFocusedComponent(): JComponent? = null
  protected open fun getDimensionServiceKey(): String? = null

  /**
   * Shows the dialog without waiting. A modal one is printed and what is in it asks for its own answers (close() ends
   * it); a modeless one is answered as the user works in it, like showAndGet.
   */
  fun show() { if (isModal) println("dialog: $title") else showAndGet() }

  fun close(exitCode: Int) {
    isOK = exitCode == OK_EXIT_CODE
    println("dialog closed: $title (${if (isOK) "OK" else "Cancel"})")
    Disposer.dispose(disposable)
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }

  /**
   * Runs modeless dialogs too; the IDE throws for a dialog that is not modal.
   */
  fun showAndGet(): Boolean {
    val ok = okAction.getValue(Action.NAME)?.toString() ?: "OK"
    while (true) {
      centerPanel?.let { ComponentTree.print(it, "  ") }
      val answer = UserInput.ask("dialog: $title", listOf(ok, "Cancel"))
      if (answer == null || answer == "Cancel") break
      if (answer != ok && centerPanel?.let { ComponentTree.click(it, answer) } == true) continue
      if (isOKActionEnabled()) doOKAction()
      break
    }
    Disposer.dispose(disposable)
    return isOK
  }
}
