/*
 * Describes one language server that can serve notebooks of a single language. It covers the
 * server's identity, a status check, the command line that starts it, its workspace configuration
 * answers and its settings panel. isSupported finds the notebook behind a virtual file and
 * compares its language id with languageId. filterDiagnostics rewrites the diagnostics of an
 * incoming publish in place, and implementations narrow it further by overriding
 * preserveDiagnostic. Companion helpers find the notebook behind a file and check whether a
 * command can be found on the PATH.
 */
package com.intellij.dataspell.jupyter.lsp.instances

import com.intellij.dataspell.jupyter.lsp.client.JupyterLspFile
import com.intellij.dataspell.jupyter.lsp.settings.LanguageServerStatus
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.dsl.builder.Panel
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range

interface JupyterLsp {
    val serverId: String
    val presentableName: String
    val repository: String
    val extension: String
    val shadow: Boolean
    val languageId: String

    fun status(project: Project): LanguageServerStatus
    fun createCommandLine(project: Project): GeneralCommandLine
    /**
     * By default every configuration item is answered with null.
     */
    fun getWorkspaceConfiguration(project: Project, item: ConfigurationItem): Any? = null
    fun Panel.serverSettings(project: Project)

    fun isSupported(virtualFile: VirtualFile): Boolean {
        // A file with no notebook found behind it is never supported.
        val notebook = getNotebookFromVirtualFile(virtualFile) ?: return false
        return notebook.language.id == languageId
    }

    /**
     * Keeps only the diagnostics whose lines are preserved in the file and which
     * are accepted by [preserveDiagnostic].
     */
    fun filterDiagnostics(file: JupyterLspFile, params: PublishDiagnosticsParams) {
        // The list is reassigned, so the caller's params object itself changes. Because of the
        // short-circuit, preserveDiagnostic is asked only about diagnostics whose line span is
        // preserved.
        params.diagnostics = params.diagnostics.filter { diagnostic ->
            val range = diagnostic.range
            file.isRangePreserved(range.rangeToLineRange()) && preserveDiagnostic(file, diagnostic)
        }
    }

    /**
     * The default keeps every diagnostic that passed the line check.
     */
    fun preserveDiagnostic(file: JupyterLspFile, diagnostic: Diagnostic): Boolean = true

    private fun Range.rangeToLineRange(): com.intellij.util.Range<Int> {
        return com.intellij.util.Range(this.start.line, this.end.line)
    }

    companion object {
        fun getNotebookFromVirtualFile(file: VirtualFile): JupyterNotebook? {
            return BackedNotebookVirtualFile.takeIfBacked(file)?.notebookOrNull
        }

        fun getNotebookLanguageFromVirtualFile(file: VirtualFile): Language? {
            return getNotebookFromVirtualFile(file)?.language
        }

        /**
         * Runs "where" on Windows and "which" elsewhere, then blocks until that process exits.
         * Exit code 0 means the command was found. Its output is merged into one stream and never
         * read. Any exception, such as a failed launch or an interrupted wait, yields false.
         */
        fun isCommandAvailable(command: String): Boolean {
            return try {
                val checkCommand = if (SystemInfo.isWindows) "where" else "which"
                val process = ProcessBuilder(checkCommand, command)
                    .redirectErrorStream(true)
                    .start()
                val exitCode = process.waitFor()
                exitCode == 0
            } catch (e: Exception) {
                false
            }
        }
    }
}
