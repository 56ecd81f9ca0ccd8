/*
 * Represents one local and remote directory pair whose every transfer runs through
 * PySshNewSyncExecutor and blocks the calling thread until done. Construction creates the remote
 * directory, upload skips paths already covered by an open project's mapped content roots, and
 * download applies neither that check nor the path filter.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.dataspell.remoteInterpreter.remote.ssh.PySshNewSyncExecutor.Task
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.ssh.config.unified.SshConfig
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class SshNewVolume(
  private val sshConfig: SshConfig,
  localRoot: Path,
  targetRoot: String,
  private val synchronizedRemoteRoot: String,
  private val localPathFilter: (Path) -> Boolean
) : AbstractSshNewVolume(localRoot, targetRoot) {

  init {
    // A failure is only logged, so the volume is still constructed.
    runBlocking {
      try {
        PySshNewSyncExecutor.instance().executeAndWait(sshConfig, Task.CreateRemoteDirectory(targetRoot))
      }
      catch (err: Exception) {
        Logger.getInstance(CoroutineScope::class.java).warn("Failed to create remote directory at ${sshConfig.name}: $targetRoot", err)
      }
    }
  }

  override fun upload(relativePath: String, targetProgressIndicator: TargetProgressIndicator) {
    val alreadyHandledRoots: LinkedHashSet<Path> = runReadAction {
      ProjectManager.getInstance().openProjects.flatMapTo(LinkedHashSet()) { project -> getContentRootPaths(project) }
    }

    val absoluteLocalPath = localRoot.resolve(relativePath).normalize()
    // For example, localRoot "a" with relativePath ".." normalizes to an empty path, and check
    // throws IllegalStateException.
    check(absoluteLocalPath != Path.of("")) {
      "$localRoot .resolve( $relativePath ) == $absoluteLocalPath"
    }

    alreadyHandledRoots.forEach {
      // The second test does not depend on the root being checked; it asks whether this volume's
      // target is exactly where localRoot maps under the synchronized remote root.
      if (absoluteLocalPath.startsWith(it) &&
          targetRoot == localRoot.toString().localPathToRemote(synchronizedRemoteRoot))
        return
    }

    runBlocking {
      PySshNewSyncExecutor.instance().executeAndWait(sshConfig, Task.ClientToServer(
        localPath = absoluteLocalPath,
        remotePath = resolveTargetPath(relativePath),
        localPathFilter = localPathFilter))
    }
  }

  override fun download(relativePath: String, progressIndicator: ProgressIndicator) {
    runBlocking {
      PySshNewSyncExecutor.instance().executeAndWait(
        this@SshNewVolume.sshConfig, Task.ServerToClient(
          localPath = localRoot.resolve(relativePath),
          remotePath = resolveTargetPath(relativePath)))
    }
  }
}
