/*
 * Runs a data wrangler notebook cell on the Jupyter kernel in two stages. First, a silent kernel
 * task asks the pydev helper for the input variable's properties. A callback parses the streamed
 * reply into column names and types and stores them in the cell's metadata. The callback also
 * completes a shared deferred when the kernel reports idle or error. If that silent task finished
 * successfully, the cell source is regenerated from metadata and run as a visible cell task;
 * otherwise only the input variable name is evaluated.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler.run

import com.intellij.dataWrangler.jupyterPython.DataWranglerJupyterPyBundle
import com.intellij.dataspell.jupyter.customCells.dataWrangler.JupyterTableInfo
import com.intellij.dataspell.jupyter.customCells.dataWrangler.computeSource
import com.intellij.dataspell.jupyter.customCells.dataWrangler.extractColumnInformation
import com.intellij.dataspell.jupyter.customCells.dataWrangler.findDataFrameDebugValue
import com.intellij.dataspell.jupyter.customCells.dataWrangler.getDataWranglerMetadata
import com.intellij.dataspell.jupyter.customCells.dataWrangler.getDataWranglerMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.dataWrangler.setDataWranglerMetadata
import com.intellij.dataspell.jupyter.customCells.dataWrangler.setMetadataTableInfo
import com.intellij.dataspell.jupyter.customCells.dataWrangler.setSource
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelSilentTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterKernelState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterOutputsBase
import com.intellij.jupyter.core.jupyter.nbformat.outputs.JupyterStreamOutput
import com.intellij.jupyter.core.kernel.executor.JupyterTaskBaseCallback
import com.intellij.jupyter.py.environment.JupyterEnvironmentStateManager
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameParser
import com.intellij.jupyter.py.environment.frame.UpdatePolicyCommand
import com.intellij.jupyter.py.helpers.command.JupyterPyHelperCommandBuilder
import com.intellij.jupyter.py.variables.PythonCodeBuilder
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XValueChildrenList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

class JupyterDataWranglerCellTask(notebookVirtualFile: BackedNotebookVirtualFile, project: Project, override val cellPointer: NotebookIntervalPointer) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {
    override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
        // Any of these three lookups returns Aborted when the pointer no longer resolves, the
        // interval maps to no cell, or the project is null.
        val interval = cellPointer.get() ?: return JupyterTaskExecutorResult.Aborted
        val cell = interval.toJupyterCell(notebookVirtualFile) ?: return JupyterTaskExecutorResult.Aborted
        val project = project ?: return JupyterTaskExecutorResult.Aborted

        // The callback completes this signal and executeGenerateCode awaits it, so code is
        // generated only after the kernel reports idle or error for the table info request.
        val resolvedTableInfoSignal = CompletableDeferred<Unit>()
        val taskData = JupyterDataWranglerGenerateCodeTaskData(cell, resolvedTableInfoSignal)
        when (updateTableInfo(scope, project, notebookVirtualFile, cell, resolvedTableInfoSignal)) {
            is JupyterTaskExecutorResult.FinishedSuccessfully -> return executeGenerateCode(scope, taskData)
            else -> {
                // Table info could not be fetched: just evaluate the input variable in the cell
                val inputVariableName = cell.getDataWranglerMetadata()?.inputVariableName ?: return JupyterTaskExecutorResult.Failed(DataWranglerJupyterPyBundle.message("data.wrangler.cell.error.variable.name"))
                // Running the bare variable name as cell code makes the cell display the input
                // value. Without an input variable name, the task fails with a localized message.
                return makeTask(inputVariableName).doExecuteTask(scope)
            }
        }
    }

    private suspend fun executeGenerateCode(scope: CoroutineScope, data: JupyterDataWranglerGenerateCodeTaskData): JupyterTaskExecutorResult {
        // The metadata read below must see the column info written by onUpdateOutput, which
        // arrives before the kernel's idle status.
        data.tableInfoResolved.await()

        // Both names are required, and each missing one fails with its own message.
        val out = data.cell.getDataWranglerMetadata()?.variableName ?: return JupyterTaskExecutorResult.Failed(DataWranglerJupyterPyBundle.message("data.wrangler.cell.error.output.name"))
        val inputVariableName = data.cell.getDataWranglerMetadata()?.inputVariableName ?: return JupyterTaskExecutorResult.Failed(DataWranglerJupyterPyBundle.message("data.wrangler.cell.error.variable.name"))

        computeAndCacheSource(data.cell)

        val source = data.cell.source
        // Without generated code, the output is a plain copy of the input
        val code = when {
            // For example, out "df2" and input "df" give "df2=df.copy()\ndf2", whose last line
            // makes the notebook display the copy.
            source.isEmpty() -> "$out=$inputVariableName.copy()\n$out"
            else -> source.toString()
        }
        return makeTask(code).doExecuteTask(scope)
    }

    /**
     * Regenerates the code from the current metadata and stores it back into the metadata. It then
     * mirrors that code into the cell source, so the two agree.
     */
    private suspend fun computeAndCacheSource(cell: JupyterCell) {
        val meta = cell.getDataWranglerMetadataOrDefault()
        val source = cell.getDataWranglerMetadataOrDefault().computeSource()
        cell.setDataWranglerMetadata(meta.setSource(source))

        // With no metadata the source becomes empty, which sends executeGenerateCode down the copy
        // path.
        cell.source = cell.getDataWranglerMetadata()?.source ?: ""
    }

    private suspend fun updateTableInfo(scope: CoroutineScope, project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cell: JupyterCell, tableInfoResolved: CompletableDeferred<Unit>): JupyterTaskExecutorResult {
        // Without an input name nothing is sent to the kernel. Aborted is not
        // FinishedSuccessfully, so doExecuteTask takes its fallback branch.
        val inputVariableName = cell.getDataWranglerMetadata()?.inputVariableName ?: return JupyterTaskExecutorResult.Aborted

        // The script initializes the helpers for this notebook, applies the update policy,
        // disables bytecode writing, and then calls pydev_jupyter_vars.get_variable on the input
        // name. Its stream output is what the callback parses.
        val updateTableInfoCode = PythonCodeBuilder()
                .addCode(JupyterPyHelperCommandBuilder.buildInitializationCommand(project, notebookVirtualFile))
                .addCode(UpdatePolicyCommand.buildCommand())
                .addDoNotWriteBytecodePrefix()
                .addCode("import pydev_jupyter_vars")
                .addFunctionCall("pydev_jupyter_vars.get_variable", inputVariableName)
                .build()

        val callback = JupyterTableInfoUpdateCallback(project, notebookVirtualFile, cell, tableInfoResolved)
        // The callback is passed here, so this task's status and output messages reach it.
        return JupyterKernelSilentTask(updateTableInfoCode, notebookVirtualFile, project, listOf(callback)).doExecuteTask(scope)
    }

    /**
     * Relies on doExecuteTask having already returned Aborted when the project is null.
     */
    private fun makeTask(code: String) = JupyterKernelCellTask(this.cellPointer, this.notebookVirtualFile, this.project!!, code)

    /**
     * Receives the kernel messages of the silent table info task, writes the parsed column info
     * into the cell metadata, and releases the waiting code generation.
     */
    private class JupyterTableInfoUpdateCallback(
            private val project: Project,
            private val notebookVirtualFile: BackedNotebookVirtualFile,
            private val cell: JupyterCell,
            private val tableInfoResolved: CompletableDeferred<Unit>
    ) : JupyterTaskBaseCallback() {
        override fun onStatus(message: JupyterStatusMessage) {
            when (message.executionState) {
                // Completing on ERROR as well lets code generation proceed even when no table info
                // was written. CompletableDeferred.complete has no effect after the first call, so
                // repeated statuses are harmless.
                JupyterKernelState.IDLE -> { tableInfoResolved.complete(Unit) }
                JupyterKernelState.ERROR -> { tableInfoResolved.complete(Unit) }
                else -> {}
            }
        }

        override fun onUpdateOutput(message: JupyterMessage) {
            val output = JupyterOutputsBase.fromMessage(message)
            // Stream lines are joined with newlines and a trailing newline. Non-stream outputs
            // yield empty text and are skipped.
            val text = (output as? JupyterStreamOutput)?.text?.joinToString("\n", postfix = "\n") ?: ""
            if (text.isEmpty())
                return

            val variableProperties = parseVariableProperties(text) ?: return
            updateTableInfo(variableProperties)
        }

        // Returns null, so the output is dropped, when there is no input name, environment
        // manager, frame accessor, or data frame debug value for that name.
        private fun parseVariableProperties(text: String): XValueChildrenList? {
            val variableName = cell.getDataWranglerMetadata()?.inputVariableName ?: return null
            val environmentStateManager = JupyterEnvironmentStateManager.getInstance(project, notebookVirtualFile) ?: return null
            val frameAccessor = environmentStateManager.frameAccessor ?: return null
            val dataFrameVariable = environmentStateManager.findDataFrameDebugValue(variableName) ?: return null
            return JupyterVarsFrameParser.parseFrameVars(text, dataFrameVariable, frameAccessor)
        }

        // Pairs are (name, type), but JupyterTableInfo takes the types first. Only the table info
        // part of the metadata is replaced.
        private fun updateTableInfo(childrenList: XValueChildrenList) {
            val metadata = childrenList.extractColumnInformation() ?: return
            val names = metadata.map { it.first }
            val types = metadata.map { it.second }
            cell.setDataWranglerMetadata(cell.getDataWranglerMetadataOrDefault().setMetadataTableInfo(JupyterTableInfo(types, names)))
        }
    }
}
