package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.ide.util.gotoByName.ChooseByNamePanel
import com.intellij.ide.util.gotoByName.ChooseByNamePopupComponent
import com.intellij.ide.util.gotoByName.FileTypeRef
import com.intellij.ide.util.gotoByName.GotoFileModel
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

private val LOG = fileLogger()

/**
 * Does nothing when the event has no project.
 */
private fun chooseByName(e: AnActionEvent, onOk: (VirtualFile) -> Unit) {
  val project = e.project ?: return
  val model = object : GotoFileModel(project) {
    override fun getPromptText(): String = DataSpellImplBundle.message("action.AddChartToExistingNotebookAction.search.prompt")
  }
  model.setFilterItems(listOf(FileTypeRef.forFileType(JupyterFileType.INSTANCE)))

  val dummyPanel = JPanel(BorderLayout())
  var dialog: DialogWrapper? = null
  val chooser = object : ChooseByNamePanel(project, model, "", false, null) {
    // Closing the chooser also closes the dialog; onOk runs only for an accepted choice that
    // resolves to a virtual file.
    override fun close(isOk: Boolean) {
      super.close(isOk)
      if (isOk) {
        val element = chosenElements.firstOrNull()
        val file: VirtualFile? = if (element is PsiFile) element.virtualFile
        else if (element is PsiFileSystemItem) element.virtualFile else null
        if (file != null) onOk(file)
      }
      dialog?.close(if (isOk) DialogWrapper.OK_EXIT_CODE else DialogWrapper.CANCEL_EXIT_CODE)
    }

    override fun initUI(callback: Callback, modalityState: ModalityState, allowMultipleSelection: Boolean) {
      super.initUI(callback, modalityState, allowMultipleSelection)
      // The chooser builds its panel lazily in initUI, so it is attached to the placeholder panel
      // the dialog already uses as its center.
      dummyPanel.add(this.panel, BorderLayout.CENTER)
    }

    // The search field lives inside the dialog panel, so the chooser must not pop up its own text
    // field window.
    override fun showTextFieldPanel() = Unit
  }
  dialog = object : DialogWrapper(project, true) {
    init {
      title = DataSpellImplBundle.message("action.AddChartToExistingNotebookAction.search.dialog.title")
      init()
      rootPane.minimumSize = JBUI.size(500, 400)
      // Ties the chooser's lifetime to the dialog so it is disposed when the dialog closes.
      Disposer.register(this.disposable, chooser)
    }

    override fun createCenterPanel(): JComponent = dummyPanel

    override fun getPreferredFocusedComponent(): JComponent = chooser.preferredFocusedComponent

    override fun getDimensionServiceKey(): String = "com.intellij.dataspell.impl.actions.AddChartToExistingNotebookAction.ChooseNotebookDialog"
  }

  // Deferred so the panel is built after the dialog starts showing; show() is modal and blocks, so
  // invoking the chooser after it would never run until the dialog closed.
  SwingUtilities.invokeLater {
    chooser.invoke(object : ChooseByNamePopupComponent.Callback() {
      override fun elementChosen(element: Any) { }
      override fun onClose() { }
    }, ModalityState.stateForComponent(dummyPanel), false)
  }
  dialog?.show()
}
