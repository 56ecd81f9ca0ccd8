// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.data.input, written from this project's calls.
package com.intellij.jupyter.core.jupyter.data.input

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.standin.UserInput
import java.nio.file.Path
import javax.swing.JTextField

/** A data-input cell's file: its variable and the file's path, relative to the notebook's folder. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class JupyterDataInputCellMetadata(@JsonProperty("python_variable_name") val variableName: String? = null,
                                        @JsonProperty("file_path") val filePath: String? = null) {
  fun getFilePath(notebookPath: Path): Path? = filePath?.let { notebookPath.toAbsolutePath().parent.resolve(it).normalize() }

  companion object {
    const val KEY = "DataInputCellData"

    /** A file's metadata: its path is kept relative to the notebook's folder. */
    fun create(filePath: Path?, variableName: String, project: Project, notebookPath: Path) =
      JupyterDataInputCellMetadata(variableName, filePath?.let { notebookPath.toAbsolutePath().parent.relativize(it.toAbsolutePath()).toString() })
  }
}

/** A data-input cell's table: the data source, the table's serialized ObjectPath and the variable. */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class JupyterDataInputTableMetadata(@JsonProperty("data_source_id") val dataSourceUniqueId: String? = null,
                                         @JsonProperty("table_path") val tableObjectPath: String? = null,
                                         @JsonProperty("python_variable_name") val variableName: String? = null) {
  companion object {
    const val KEY = "DataInputTableData"
  }
}

fun JupyterCell.getDataInputMetadata(): JupyterDataInputCellMetadata? =
  getMetadata(JupyterDataInputCellMetadata.KEY)?.let { jackson.treeToValue(it, JupyterDataInputCellMetadata::class.java) }

fun JupyterCell.setDataInputMetadata(metadata: JupyterDataInputCellMetadata) = setMetadata(JupyterDataInputCellMetadata.KEY, jackson.valueToTree(metadata))

fun JupyterCell.getDataInputTableMetadata(): JupyterDataInputTableMetadata? =
  getMetadata(JupyterDataInputTableMetadata.KEY)?.let { jackson.treeToValue(it, JupyterDataInputTableMetadata::class.java) }

val JupyterCell.hasTableMetadata: Boolean get() = getMetadata(JupyterDataInputTableMetadata.KEY) != null

/** A named value of a cell (its variable name) that a popup edits. */
interface JupyterDataInputCellProperty {
  fun get(): String?
  fun set(value: String)
  fun default(): String
  fun isValid(value: String, project: Project?): Boolean
}

/** Makes a name that no cell of a notebook holds: [prefix], else prefix_1, prefix_2, ... */
class JupyterDataInputUniqueNameGenerator(private val prefix: String, private val nameOf: (JupyterCell) -> String?) {
  fun makeUniqueName(notebook: JupyterNotebook): String {
    val used = notebook.computeCells().mapNotNull(nameOf).toSet()
    return generateSequence(0) { it + 1 }.map { if (it == 0) prefix else "${prefix}_$it" }.first { it !in used }
  }
}

/** The toolbar's variable-name button: shows the name; pressed, it asks for a new one and stores it if valid, then tells the popup listener. */
open class JupyterDataInputVariablePopup(private val editor: Editor, private val name: JupyterDataInputCellProperty,
                                         private val nameGenerator: JupyterDataInputUniqueNameGenerator) : AnAction() {
  open fun getTextBeforeVariableName(): String = ""
  open fun getTextForPopup(): String = "variable name"
  open fun getPopupListener(textField: JTextField): JBPopupListener = VariablePopupListener(this, textField)

  /** Hears the popup close. */
  open class VariablePopupListener(private val popup: JupyterDataInputVariablePopup, private val textField: JTextField) : JBPopupListener

  override fun update(e: AnActionEvent) {
    e.presentation.text = (getTextBeforeVariableName() + " " + (name.get() ?: name.default())).trim()
  }

  override fun actionPerformed(e: AnActionEvent) {
    val value = UserInput.ask("${getTextForPopup()}: ${name.get() ?: name.default()}") ?: return
    if (!name.isValid(value, editor.project)) {
      println("error: '$value' is not a valid variable name")
      return
    }
    name.set(value)
    val textField = JTextField(value)
    getPopupListener(textField).onClosed(LightweightWindowEvent(textField))
  }
}
