/*
 * Builds a Unix SSH target environment from this request. prepareEnvironment opens one SSH session
 * from the resolved SSH config. It maps every upload and download root to a remote path and a
 * subclass-made volume, and opens a tunnel for every port binding. Subclasses supply duplicate,
 * the volume type and the final environment object, which gets the session and all four maps and
 * is then passed to environmentPrepared. The project is held only weakly, and the SSH config is
 * looked up on first use rather than at construction.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.Platform
import com.intellij.execution.target.BaseTargetEnvironmentRequest
import com.intellij.execution.target.HostPort
import com.intellij.execution.target.ResolvedPortBinding
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetPlatform
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ssh.SshSession
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.connectionBuilder
import com.intellij.util.io.Ksuid
import java.lang.ref.WeakReference
import java.nio.file.Path

/**
 * C ties the request to its own configuration type, and V is the volume type that makeSshNewVolume
 * returns for both upload and download roots.
 */
abstract class AbstractSshNewTargetEnvironmentRequest<C : AbstractSshNewTargetEnvironmentConfiguration<C>, V : AbstractSshNewVolume>(
    project: Project?,
    override val configuration: C,
) : BaseTargetEnvironmentRequest() {

    override val targetPlatform: TargetPlatform = TargetPlatform(Platform.UNIX)
    /**
     * This starts as the configuration's project root but is mutable, so later changes here do not
     * write back to the configuration.
     */
    override var projectPathOnTarget = configuration.projectRootOnTarget

    /**
     * The weak reference keeps this request from holding the project in memory; it stays null when
     * no project was given.
     */
    private val projectRef = project?.let(::WeakReference)

    /** Returns null when created without a project; fails once the project is gone or disposed. */
    fun project(): Project? =
        projectRef?.let { ref -> ref.get()?.takeIf { !it.isDisposed } ?: error("Project is disposed") }

    /**
     * This is resolved lazily, so the project() check and the config lookup happen on first
     * access, typically inside prepareEnvironment.
     */
    val sshConfig: SshConfig by lazy {
        configuration.findSshConfig(project()) ?: TODO("no sshConfig")
    }

    abstract override fun duplicate(): AbstractSshNewTargetEnvironmentRequest<C, V>

    override fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment {
        val credentials = sshConfig.copyToCredentials()
        // One connection is opened per prepareEnvironment call; every tunnel below is added to it,
        // and it is handed on to the built environment.
        val sshConnection = credentials.connectionBuilder(project(), null).connect()

        val uploadVolumes = uploadVolumes.associateWith {
            val remotePath = makeRemotePath(it.targetRootPath)
            if (LOG.isDebugEnabled) {
                LOG.debug("${sshConfig.name}: $it -> $remotePath")
            }
            makeSshNewVolume(it.localRootPath, remotePath)
        }

        val downloadVolumes = downloadVolumes.associateWith {
            val remotePath = makeRemotePath(it.targetRootPath)
            // A download root without a local path gets a new local temp directory whose name
            // starts with the product-based prefix.
            val localPath = it.localRootPath ?: FileUtil.createTempDirectory(temporaryFolderPrefix, null).toPath()
            if (LOG.isDebugEnabled) {
                LOG.debug("${sshConfig.name}: $it <- $remotePath")
            }
            makeSshNewVolume(localPath, remotePath)
        }

        val targetPortBindings = targetPortBindings.associateWith {
            val host = "127.0.0.1"
            val local = it.local
            val localPort: Int
            localPort = if (local != null) {
                sshConnection.addLocalTunnel(local, host, it.target)
                local
            } else {
                sshConnection.addLocalTunnelWithRandomLocalPort(host, it.target)
            }

            if (LOG.isDebugEnabled) {
                LOG.debug("${sshConfig.name}: $it -> $localPort")
            }
            ResolvedPortBinding(HostPort("localhost", localPort), HostPort(host, it.target))
        }

        // This is the reverse direction: a remote tunnel lets the remote side reach local port
        // it.local through the given remote port, or through one the session picks when none is
        // set.
        val localPortBindings = localPortBindings.associateWith {
            val host = "127.0.0.1"
            val target = it.target
            val targetPort: Int
            targetPort = if (target != null) {
                sshConnection.addRemoteTunnel(it.local, host, target)
                target
            } else {
                sshConnection.addRemoteTunnelWithRandomRemotePort(host, it.local)
            }

            ResolvedPortBinding(HostPort(host, it.local), HostPort(host, targetPort)).apply {
                if (LOG.isDebugEnabled) {
                    LOG.debug("${sshConfig.name}: $it -> $this")
                }
            }
        }

        return makeSshTargetEnvironment(
            sshConnection,
            uploadVolumes,
            downloadVolumes,
            targetPortBindings,
            localPortBindings
        ).apply {
            // Listeners registered on the request are notified with the finished environment
            // before it is returned.
            environmentPrepared(this, progressIndicator)
        }
    }

    /**
     * Persistent roots are used as is. Temporary roots get a unique name from parent, prefix and a
     * KSUID, so repeated runs do not collide. For example, parent "/var/tmp/" and prefix "/job_"
     * give "/var/tmp/job_<ksuid>", and missing values fall back to "/tmp" and the product prefix.
     */
    private fun makeRemotePath(targetRootPath: TargetEnvironment.TargetPath): String = when (targetRootPath) {
        is TargetEnvironment.TargetPath.Persistent -> targetRootPath.absolutePath
        is TargetEnvironment.TargetPath.Temporary -> {
            val parent = targetRootPath.parentDirectory?.trimEnd('/') ?: "/tmp"
            val prefix = targetRootPath.prefix?.trimStart('/') ?: temporaryFolderPrefix
            "${parent}/${prefix}${Ksuid.generate()}"
        }
    }

    abstract fun makeSshNewVolume(localRootPath: Path, remotePath: String): V

    protected abstract fun makeSshTargetEnvironment(
        sshConnection: SshSession,
        uploadVolumes: Map<TargetEnvironment.UploadRoot, TargetEnvironment.UploadableVolume>,
        downloadVolumes: Map<TargetEnvironment.DownloadRoot, TargetEnvironment.DownloadableVolume>,
        targetPortBindings: Map<TargetEnvironment.TargetPortBinding, ResolvedPortBinding>,
        localPortBindings: Map<TargetEnvironment.LocalPortBinding, ResolvedPortBinding>
    ): TargetEnvironment

    companion object {
        /**
         * The logger lives in the companion, so one instance is shared by all requests and
         * subclasses.
         */
        protected val LOG: Logger = logger<AbstractSshNewTargetEnvironmentRequest<*, *>>()
    }

    /**
     * The same prefix names both local temp directories and remote temporary folders; it is read
     * only from methods, so declaring it last does not matter.
     */
    private val temporaryFolderPrefix: String = ApplicationNamesInfo.getInstance().productName + "_ssh_sync_tmp_"
}
