// Stand-in for the host IDE's API of package com.intellij.jupyter.core.executor, written from this project's calls.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTaskBuilder
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellMetadata
import com.intellij.jupyter.core.jupyter.data.input.getDataInputMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.ExecutionStatus
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import javax.swing.SwingUtilities
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.database.csv.CsvFormatResolver
import com.intellij.openapi.application.ApplicationManager
import com.intellij.standin.printOutputs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/** Hears about the notebook executor's tasks. */
interface JupyterExecutionListener {
  suspend fun taskStopped(task: JupyterExecutionTask, executorResult: com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult) {}

  companion object {
    val EP_NAME = ExtensionPointName<JupyterExecutionListener>("com.intellij.jupyter.executionListener")
  }
}

/** Runs the cells of one notebook: through the registered cell task builders, else a code cell in the kernel. */
class JupyterExecutionManager private constructor(private val project: Project, private val file: BackedNotebookVirtualFile) {
  /** The notebook's kernel, started on first use in the notebook's folder. */
  val session: JupyterNotebookSession?
    get() = synchronized(sessions) { sessions.getOrPut(file.file) { JupyterNotebookSession(file.file.toNioPath().parent.toFile()) } }

  /** The session if the kernel has started. */
  val startedSession: JupyterNotebookSession? get() = synchronized(sessions) { sessions[file.file] }

  @Volatile var runningTask: JupyterExecutionTask? = null
    private set

  suspend fun createTask(pointer: NotebookIntervalPointer): JupyterExecutionTask? {
    for (builder in JupyterCellTaskBuilder.EP_NAME.getExtensionList()) {
      builder.createTaskIfApplicable(project, file, pointer)?.let { return it }
    }
    val interval = pointer.get() ?: return null
    val cell = file.notebook.getCell(interval.ordinal)
    return when (JupyterCellLinesProvider.Util.getJupyterCellType(interval)) {
      JupyterCellType.CODE -> JupyterKernelCellTask(pointer, file, project, cell.source)
      JupyterCellType.DATA_INPUT -> cell.getDataInputMetadata()?.let { dataInputCode(it) }?.let { JupyterKernelCellTask(pointer, file, project, it) }
      else -> null
    }
  }

  /** A data-input cell of a file: pandas reads the file into the cell's variable, which is shown. */
  private fun dataInputCode(metadata: JupyterDataInputCellMetadata): String? {
    val path = metadata.getFilePath(file.file.toNioPath()) ?: return null
    val variable = metadata.variableName ?: return null
    fun literal(text: String) = "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\t", "\\t") + "'"
    val literal = literal(path.toString())
    // The format chosen for the file in the CSV format dialog, if any, gives the separator and whether a header row comes first.
    val format = LocalFileSystem.getInstance().findFileByPath(path.toString())?.let { CsvFormatResolver.getCsvFormat(project, it) }
    val read = if (format != null) "read_csv($literal, sep=${literal(format.dataRecord.valueSeparator)}${if (format.headerRecord == null) ", header=None" else ""})"
    else when (path.fileName.toString().substringAfterLast('.').lowercase()) {
      "tsv" -> "read_csv($literal, sep='\\t')"
      "xls", "xlsx", "xlsm" -> "read_excel($literal)"
      "json" -> "read_json($literal)"
      "parquet" -> "read_parquet($literal)"
      else -> "read_csv($literal)"
    }
    return "import pandas as pd\n$variable = pd.$read\n$variable"
  }

  /** Runs the cell's task; null when no task handles the cell. */
  suspend fun executeCell(pointer: NotebookIntervalPointer): JupyterTaskExecutorResult? {
    val task = createTask(pointer) ?: return null
    // Running a cell replaces its outputs.
    pointer.get()?.let { file.notebook.getCellOrNull(it.ordinal) }?.outputs?.json?.removeAll()
    runningTask = task
    val shown = FileDocumentManager.getInstance().documents[file.file]?.let { NotebookCellInlayManager.shownCell(it, pointer) }
    setStatus(shown, ProgressStatus.RUNNING)
    try {
      return coroutineScope { task.doExecuteTask(this) }.also { setStatus(shown, if (it == JupyterTaskExecutorResult.FinishedSuccessfully) ProgressStatus.STOPPED_OK else ProgressStatus.STOPPED_ERROR) }
    } finally { runningTask = null }
  }

  /** Runs the cells one after another in the background, printing each one's result and outputs. */
  fun runCells(pointers: List<NotebookIntervalPointer>) {
    ApplicationManager.getApplication().coroutineScope.launch {
      for (pointer in pointers) {
        val result = executeCell(pointer) ?: continue
        val ordinal = pointer.get()?.ordinal ?: continue
        println("cell $ordinal: $result")
        printOutputs(file.notebook.getCell(ordinal))
      }
    }
  }

  /** The shown cell's execution status; the notebook's listeners hear of it (and the UI has taken it in). */
  private fun setStatus(cell: EditorCell?, status: ProgressStatus) {
    cell ?: return
    cell.executionStatus.set(ExecutionStatus(status))
    notifyNotebookChanged(file.notebook)
    if (!SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeAndWait {}
  }

  /** Stops the running task: the listeners hear that it stopped. */
  suspend fun interrupt() {
    val task = runningTask ?: return
    JupyterExecutionListener.EP_NAME.getExtensionList().forEach { it.taskStopped(task, JupyterTaskExecutorResult.Aborted) }
  }

  companion object {
    private val sessions = mutableMapOf<VirtualFile, JupyterNotebookSession>()
    private val managers = mutableMapOf<VirtualFile, JupyterExecutionManager>()

    fun getInstanceOrCreate(project: Project, file: BackedNotebookVirtualFile): JupyterExecutionManager = getInstance(project, file)

    fun getInstance(project: Project, file: BackedNotebookVirtualFile): JupyterExecutionManager =
      synchronized(managers) { managers.getOrPut(file.file) { JupyterExecutionManager(project, file) } }

    /** Ends every kernel (on exit). */
    fun shutdownAll() = synchronized(sessions) {
      sessions.values.forEach { it.shutdown() }
      sessions.clear()
      synchronized(managers) { managers.clear() }
    }
  }
}
