/*
 * Starts processes on an SSH target and tears down a target environment. Process creation resolves
 * the command list, builds a GeneralCommandLine with the working directory and environment, and
 * opens it through an SSH connection builder. On the dispatch thread the start moves to a pooled
 * thread and a deferred process is returned at once. Shutdown removes a tunnel for each port
 * binding and schedules deletion of temporary remote roots through PySshNewSyncExecutor.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.DeferredRemoteProcess
import com.intellij.remote.RemoteProcess
import com.intellij.ssh.SshSession
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.connectionBuilder
import com.intellij.ssh.processBuilder
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.io.delete
import org.jetbrains.concurrency.AsyncPromise
import com.intellij.execution.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal fun createProcessOnSshTarget(
  project: Project?,
  sshConfig: SshConfig,
  commandLine: TargetedCommandLine,
  indicator: ProgressIndicator,
): Process {
  val credentials = sshConfig.copyToCredentials()
  val connectionBuilder = credentials.connectionBuilder(project, indicator)
  val commands = try {
    // A zero timeout means the commands must already be resolved; if they are not, the
    // TimeoutException is turned into an ExecutionException.
    commandLine.collectCommands().blockingGet(0, TimeUnit.SECONDS)!!
  }
  catch (err: TimeoutException) {
    throw ExecutionException("Failed to create SSH process due to timeout", err)
  }
  val generalCommandLine = GeneralCommandLine(commands)
  generalCommandLine.setWorkDirectory(commandLine.workingDirectory)
  generalCommandLine.withEnvironment(commandLine.environmentVariables)
  // Any pty options at all, whatever their values, request a pseudo-terminal.
  val allocatePty = commandLine.ptyOptions != null


  // Keeps the blocking SSH start off the dispatch thread, and any failure reaches the caller
  // through the promise.
  return if (ApplicationManager.getApplication().isDispatchThread) {
    val promise = AsyncPromise<RemoteProcess>()
    AppExecutorUtil.getAppExecutorService().execute {
      val remoteProcess = try {
        connectionBuilder.processBuilder(generalCommandLine)
          .withAllocatePty(allocatePty)
          .start()
      }
      catch (e: Throwable) {
        promise.setError(e)
        return@execute
      }
      promise.setResult(remoteProcess)
    }
    DeferredRemoteProcess(promise)
  }
  else {
    connectionBuilder.processBuilder(generalCommandLine)
      .withAllocatePty(allocatePty)
      .start()
  }
}

internal fun shutdownSshTarget(
  targetEnvironment: TargetEnvironment,
  sshConfig: SshConfig,
  sshSession: SshSession
) {
  // Target port bindings map to local tunnels keyed by local port, and local port bindings map to
  // remote tunnels keyed by target port.
  for (binding in targetEnvironment.targetPortBindings.values) {
    sshSession.removeLocalTunnel(binding.localEndpoint.port)
  }
  for (binding in targetEnvironment.localPortBindings.values) {
    sshSession.removeRemoteTunnel(binding.targetEndpoint.port)
  }
  for ((root, volume) in targetEnvironment.uploadVolumes) {
    val targetRootPath = root.targetRootPath
    when (targetRootPath) {
      is TargetEnvironment.TargetPath.Persistent -> {}
      is TargetEnvironment.TargetPath.Temporary -> {
        PySshNewSyncExecutor.instance()
          .scheduleExecution(sshConfig, PySshNewSyncExecutor.Task.DeleteOnServer(volume.targetRoot))
      }
    }
  }
  for ((root, volume) in targetEnvironment.downloadVolumes) {
    val targetRootPath = root.targetRootPath
    when (targetRootPath) {
      is TargetEnvironment.TargetPath.Persistent -> {}
      is TargetEnvironment.TargetPath.Temporary -> {
        PySshNewSyncExecutor.instance().scheduleExecution(sshConfig, PySshNewSyncExecutor.Task.DeleteOnServer(volume.targetRoot))
      }
    }
    // With no local root given, the local download root is deleted.
    if (root.localRootPath == null) {
      volume.localRoot.delete(true)
    }
  }
}
