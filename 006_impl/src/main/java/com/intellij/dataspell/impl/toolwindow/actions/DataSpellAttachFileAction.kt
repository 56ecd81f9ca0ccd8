package com.intellij.dataspell.impl.toolwindow.actions

import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Paths

/**
 * Lets the user choose one or more files and attaches them to the project's workspace context. The
 * chooser starts in the folder used last time, or in the guessed project directory on first use.
 * After a successful choice, the folder of the first chosen file is saved in the project's
 * last-path service for the next call.
 */
class DataSpellAttachFileAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        e.project?.let { attachNewFile(it) }
    }

    companion object {
        /**
         * Shared with other callers in the module, so attaching works outside the action event
         * too.
         */
        internal fun attachNewFile(project: Project) {
            val lastPathService = project.service<DataSpellLastPathService>()

            val vfsManager = VirtualFileManager.getInstance()
            val lastPath = lastPathService.lastPath
            // If the saved folder no longer exists, the VFS lookup yields null and the chooser
            // opens with nothing preselected.
            val fileToSelect = if (lastPath != null) {
                val path = Paths.get(lastPath)
                vfsManager.findFileByNioPath(path)
            } else ProjectUtil.guessProjectDir(project)
            val descriptor = FileChooserDescriptorFactory.multiFiles()
            val result = FileChooser.chooseFiles(
                descriptor,
                project,
                fileToSelect
            )

            // An empty result means the chooser was cancelled, so the saved path and workspace
            // stay unchanged.
            if (result.isNotEmpty()) {
                // Only the first chosen file's parent is saved; e.g. picking a/x.csv and b/y.csv
                // saves "a".
                lastPathService.lastPath = result.first().parent!!.path
                project.service<DataSpellWorkspaceContextService>().addFiles(result.toList())
            }
        }
    }
}
