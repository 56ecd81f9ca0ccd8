// Stand-in for the host IDE's API of package com.intellij.ide.util.gotoByName, written from this project's calls.
package com.intellij.ide.util.gotoByName

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.standin.UserInput
import java.nio.file.Files
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

class FileTypeRef private constructor(val fileType: FileType) {
  companion object {
    @JvmStatic fun forFileType(fileType: FileType) = FileTypeRef(fileType)
  }
}

/** "Go to file": the project's files (outside .idea), those of the filter's file types only if one is set. */
open class GotoFileModel(val project: Project) {
  private var filter: List<FileTypeRef> = emptyList()

  open fun getPromptText(): String = "Enter file name"
  fun setFilterItems(items: List<FileTypeRef>) { filter = items }

  /** The files' paths relative to the project folder, sorted. */
  fun names(): List<String> = Files.walk(project.basePath).use { paths ->
    paths.filter { Files.isRegularFile(it) && !project.basePath.relativize(it).startsWith(".idea") }
      .filter { p -> filter.isEmpty() || filter.any { p.fileName.toString().endsWith(".${it.fileType.getDefaultExtension()}", true) } }
      .map { project.basePath.relativize(it).toString() }.sorted().toList()
  }
}

interface ChooseByNamePopupComponent {
  abstract class Callback {
    abstract fun elementChosen(element: Any)
    open fun onClose() {}
  }
}

/** The chooser: asks (--input) for one of the model's files by its path or name; chosen, it is closed with OK. */
open class ChooseByNamePanel(val project: Project, private val model: GotoFileModel, initialText: String, exactMatch: Boolean,
                             context: Any?) : ChooseByNamePopupComponent, Disposable {
  val panel = JPanel()
  val preferredFocusedComponent: JComponent = JTextField(initialText)
  var chosenElements: List<Any> = emptyList()
    private set

  fun invoke(callback: ChooseByNamePopupComponent.Callback, modalityState: ModalityState, allowMultipleSelection: Boolean) {
    initUI(callback, modalityState, allowMultipleSelection)
    showTextFieldPanel()
    val names = model.names()
    val answer = UserInput.ask(model.getPromptText(), names)
    val name = names.firstOrNull { it == answer } ?: names.firstOrNull { it.substringAfterLast('/') == answer }
    val file = name?.let { LocalFileSystem.getInstance().findFileByPath(project.basePath.resolve(it).toString()) }
    chosenElements = listOfNotNull(file?.let { PsiFile(project, it) })
    chosenElements.firstOrNull()?.let { callback.elementChosen(it) }
    callback.onClose()
    close(chosenElements.isNotEmpty())
  }

  protected open fun initUI(callback: ChooseByNamePopupComponent.Callback, modalityState: ModalityState, allowMultipleSelection: Boolean) {}
  protected open fun showTextFieldPanel() {}
  protected open fun close(isOk: Boolean) {}
  override fun dispose() {}
}
