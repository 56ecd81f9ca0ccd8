// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler, written from this project's calls.
// A session (a frame of a notebook and its steps) is kept in <project>/.idea/dataWrangler.json, so that a later run
// of the launcher finds it in the data context (DW_SESSION) as the open Data Wrangler editor would give it.
package com.intellij.dataWrangler

import com.intellij.dataWrangler.jupyterPython.engine.JupyterPyDataWranglerNotebookContext
import com.intellij.dataWrangler.jupyterPython.engine.PandasDataFrameType
import com.intellij.dataWrangler.jupyterPython.engine.PyCodePreviewProvider
import com.intellij.dataWrangler.jupyterPython.operations.JupyterPyCommandBase
import com.intellij.dataWrangler.operations.TransformationStep
import com.intellij.jupyter.core.jackson
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.nio.file.Files

/** The steps of a session; the first one loads the frame, the others transform it. */
class TransformationStepsManager(val transformationsList: List<TransformationStep<*, *>>) {
  val executedCommands: List<JupyterPyCommandBase> get() = transformationsList.map { it.createCommand() }
}

class DataWranglerSession<C>(val context: C, val transformationStepsManager: TransformationStepsManager) {
  val codePreviewProvider: PyCodePreviewProvider? = PyCodePreviewProvider()
}

@JvmField val DW_SESSION: DataKey<DataWranglerSession<*>> = DataKey.create("DataWranglerSession")

/** The project's open Data Wrangler session. */
@Service(Service.Level.PROJECT)
class DataWranglerSessions(private val project: Project) {
  private val file get() = project.basePath.resolve(".idea/dataWrangler.json")

  fun open(session: DataWranglerSession<JupyterPyDataWranglerNotebookContext>) {
    val context = session.context
    val steps = session.transformationStepsManager.transformationsList
    println("Data Wrangler opened on ${context.generateInputVariableName()} of ${context.notebookName}: " +
            steps.joinToString(", ") { "${it.operation}${it.parameters}" })
    Files.createDirectories(file.parent)
    jackson.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), mapOf(
      "notebook" to context.notebookName, "variable" to context.generateInputVariableName(), "columnNames" to context.columnNames,
      "columnTypes" to context.columnTypes.map { it?.type }, "steps" to steps.map { mapOf("operation" to it.operation, "parameters" to it.parameters) }))
  }

  /** The saved session, its context on [editor] when that is the session's notebook. */
  fun current(editor: Editor?): DataWranglerSession<JupyterPyDataWranglerNotebookContext>? {
    if (!Files.exists(file)) return null
    val json = jackson.readTree(file.toFile())
    val notebook = json.get("notebook")?.textValue()
    val context = JupyterPyDataWranglerNotebookContext(editor?.takeIf { it.virtualFile?.name == notebook }, notebook, json.get("variable").asText(),
      json.get("columnNames").map { it.asText() }, json.get("columnTypes").map { t -> PandasDataFrameType.entries.find { it.type == t.textValue() } })
    val steps = json.get("steps").map { s -> TransformationStep<Any, Any>(s.get("operation").asText(), s.get("parameters").fields().asSequence().associate { it.key to it.value.asText() }) }
    return DataWranglerSession(context, TransformationStepsManager(steps))
  }

  companion object {
    fun getInstance(project: Project): DataWranglerSessions = project.getService(DataWranglerSessions::class.java)
  }
}
