/*
 * Starts a language server for opened files only after a background check confirms it is
 * installed, installing it first if needed. fileOpened either uses a pending installed result to
 * start the server or schedules a check, and a successful check asks the server manager to start
 * servers again.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerDescriptor
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerSupportProvider
import java.util.concurrent.atomic.AtomicBoolean

abstract class LspServerSupportProviderWithInstaller : LspServerSupportProvider {
    /**
     * Set true by a successful check. fileOpened resets it with compareAndSet, so each true result
     * starts at most one server.
     */
    private val isInstalled = AtomicBoolean(false)

    /**
     * Only the caller that flips this from false to true schedules a check, which keeps checks
     * from overlapping. The check clears it when done.
     */
    private val isCheckingInstalled = AtomicBoolean(false)

    abstract fun isLspInstalled(project: Project): Boolean

    abstract fun installLsp(project: Project): Boolean

    abstract fun serverDescriptor(project: Project): LspServerDescriptor

    open fun isRunning(project: Project) = LspServerManager.getInstance(project).getServersForProvider(this::class.java).isNotEmpty()

    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LspServerSupportProvider.LspServerStarter) {
        if (isRunning(project)) return
        if (isInstalled.compareAndSet(true, false)) {
            serverStarter.ensureServerStarted(serverDescriptor(project))
            return
        }

        if (isCheckingInstalled.compareAndSet(false, true)) {
            scheduleInstallationStatusCheck(project)
        }
    }

    fun scheduleInstallationStatusCheck(project: Project) {
        if (isInstalled.get()) {
            isCheckingInstalled.set(false)
            return
        }

        ApplicationManager.getApplication().executeOnPooledThread {
            // The short-circuit || calls installLsp only when isLspInstalled returns false. Both
            // run on a pooled thread, not the caller's.
            isInstalled.set(isLspInstalled(project) || installLsp(project))
            if (isInstalled.get()) {
                LspServerManager.getInstance(project).startServersIfNeeded(this::class.java)
            }
            isCheckingInstalled.set(false)
        }
    }
}
