// Stand-in for the host IDE's API of package com.intellij.ide.actions, written from this project's calls.
package com.intellij.ide.actions

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.InputValidatorEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.standin.UserInput
import com.intellij.util.Consumer
import java.nio.file.Files
import javax.swing.Icon

object CreateFileFromTemplateAction {
  /** Writes the template's text, its properties filled in, to <name>.<extension> in the folder; opens the file if asked. */
  @JvmStatic fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory, defaultTemplateProperty: String?,
                                        openFile: Boolean, liveTemplateDefaultValues: Map<String, String>,
                                        extraTemplateProperties: Map<String, String>?): PsiFile? {
    // defaultTemplateProperty and liveTemplateDefaultValues are ignored here. The file is written
    // straight to disk, and no live template is started as the IDE's action does.
    val fileName = if (name.endsWith(".${template.extension}", ignoreCase = true)) name else "$name.${template.extension}"
    val path = dir.virtualFile.toNioPath().resolve(fileName)
    Files.writeString(path, template.getText(mapOf("NAME" to fileName.substringBeforeLast('.')) + extraTemplateProperties.orEmpty()))
    val file = LocalFileSystem.getInstance().findFileByPath(path.toString()) ?: return null
    if (openFile) FileEditorManager.getInstance(dir.project).openFile(file, true)
    return PsiFile(dir.project, file)
  }
}

/** The "new file" dialog: the name is asked (--input); a name the validator refuses shows its error and is asked again. */
object CreateFileFromTemplateDialog {
  interface FileCreator<T> {
    fun createFile(name: String, templateName: String): T?
    fun getActionName(name: String, templateName: String): String
    fun startInWriteAction(): Boolean
  }

  class Builder internal constructor() {
    private var title = ""
    private var defaultText = ""
    private val kinds = mutableListOf<Pair<String, String>>()
    private var validator: InputValidator? = null

    fun setTitle(title: String) = apply { this.title = title }
    fun setDefaultText(text: String) = apply { defaultText = text }
    /**
     * The icon and the per-kind validator are dropped in this stub, so only the validator given to
     * setValidator checks names. The IDE's dialog lists each kind with its icon.
     */
    fun addKind(kind: String, icon: Icon?, templateName: String, validator: InputValidator?) = apply { kinds.add(kind to templateName) }
    fun setValidator(validator: InputValidator) = apply { this.validator = validator }

    fun <T> show(errorTitle: String, selectedItem: String?, creator: FileCreator<T>, consumer: Consumer<in T>) {
      val (kind, templateName) = kinds.firstOrNull { it.second == selectedItem } ?: kinds.first()
      while (true) {
        val name = UserInput.ask("dialog: $title, kind $kind, name [$defaultText]") ?: return
        val refused = validator?.let { !it.checkInput(name) || !it.canClose(name) } ?: false
        if (refused) {
          println("  error: " + ((validator as? InputValidatorEx)?.getErrorText(name) ?: "invalid name"))
          continue
        }
        println("  ${creator.getActionName(name, templateName)}")
        creator.createFile(name, templateName)?.let { consumer.consume(it) }
        return
      }
    }
  }

  @JvmStatic fun createDialog(project: Project) = Builder()
}
