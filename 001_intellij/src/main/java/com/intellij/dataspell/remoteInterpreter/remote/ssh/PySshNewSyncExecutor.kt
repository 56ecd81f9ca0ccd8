/*
 * Runs file-sync tasks over SFTP and keeps one CancellableTaskExecutor, with its own Pool of SFTP
 * channels, for each SSH configuration. Callers pass tasks to scheduleExecution or executeAndWait.
 * The executor hands each request to handleRequest, which runs it under a pooled channel, and
 * handleRequestImpl picks the work by task type. Directory uploads and deletes that fail on
 * non-empty directories split into child tasks. These go back into the same executor and run
 * concurrently, and the parent waits for them. Disposal cancels the supervisor job that is this
 * scope's context.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ssh.SftpChannelException
import com.intellij.ssh.SftpChannelNoSuchFileException
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.config.unified.SshConfig
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.sequences.Sequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Runs file synchronization tasks over SFTP, with one task executor and SFTP channel pool per SSH configuration.
 */
@Service
class PySshNewSyncExecutor private constructor() : Disposable, CoroutineScope {
  companion object {
    val LOG = Logger.getInstance(PySshNewSyncExecutor::class.java)

    @JvmStatic
    fun instance(): PySshNewSyncExecutor = service()
  }

  init {
    // This runs before supervisorJob and taskExecutors are initialised, because Kotlin runs
    // initialisers and init blocks in declaration order.
    ensurePySshNewAvailable()
  }

  /**
   * A SupervisorJob keeps one failing coroutine launched here from cancelling its siblings or the
   * scope.
   */
  private val supervisorJob = SupervisorJob()
  /**
   * The map is keyed by SshConfig, so configs that are equal share one executor and one channel
   * pool.
   */
  private val taskExecutors = ConcurrentHashMap<SshConfig, CancellableTaskExecutor<Task>>()

  override val coroutineContext: CoroutineContext
    get() = supervisorJob

  override fun dispose() {
    // This cancels every coroutine launched in this scope, including pending scheduleExecution
    // calls.
    supervisorJob.cancel(CancellationException("Disposed"))
  }

  /**
   * The executor is looked up or created synchronously, but execute runs in a coroutine launched
   * here, so the call returns before the task is even queued.
   */
  fun scheduleExecution(sshConfig: SshConfig, task: Task) {
    val taskExecutor = getTaskExecutor(sshConfig)
    launch {
      taskExecutor.execute(task)
    }
  }

  /**
   * This suspends until the job returned by execute completes; join does not rethrow that job's
   * failure.
   */
  suspend fun executeAndWait(sshConfig: SshConfig, task: Task) {
    val taskExecutor = getTaskExecutor(sshConfig)
    val job = taskExecutor.execute(task)
    job.join()
  }

  sealed interface Task {
    data class ServerToClient(val localPath: Path, val remotePath: String) : Task

    data class ClientToServer(
      val localPath: Path, val remotePath: String, val localPathFilter: (Path) -> Boolean,
    ) : Task

    /**
     * isDirHint picks whether the first attempt deletes a directory or a file. retryOnFailure
     * allows the recovery paths in handleRequestImpl.
     */
    data class DeleteOnServer(
      val remotePath: String, val isDirHint: Boolean = false, val retryOnFailure: Boolean = true,
    ) : Task

    data class RenameOnServer(val oldRemotePath: String, val newRemotePath: String) : Task

    data class CopyOnServer(val oldRemotePath: String, val newRemotePath: String) : Task

    data class CreateRemoteDirectory(val remotePath: String) : Task
  }

  /**
   * computeIfAbsent builds at most one executor and pool per config, even when callers race.
   */
  private fun getTaskExecutor(sshConfig: SshConfig): CancellableTaskExecutor<Task> =
    taskExecutors.computeIfAbsent(sshConfig) { config ->
      val pool = Pool<CancellableTaskExecutor.RequestScope<Task>, SftpChannel>(4, { scope, channel -> acquireSftpChannel(config, scope, channel) }) { requestScope, sftpChannel ->
        if (sftpChannel.isConnected) {
          if (LOG.isTraceEnabled) LOG.trace("Returning SFTP channel to pool $sftpChannel from $requestScope")
          true
        }
        else {
          if (LOG.isTraceEnabled) LOG.trace("Not returning disconnected SFTP channel to pool $sftpChannel from $requestScope")
          false
        }
      }

      CancellableTaskExecutor(this, "SSH executor for ${config.name},", { requestScope ->
        handleRequest(this, config, pool, requestScope)
      }) { requestJob, otherJobs ->
        suppressOtherJobs(requestJob, otherJobs)
      }
    }

  // Other requests are left running.
  private fun CoroutineScope.suppressOtherJobs(
    requestScope: CancellableTaskExecutor.RequestScope<Task>,
    otherScopes: Sequence<CancellableTaskExecutor.RequestScope<Task>>,
  ) {
  }

  /**
   * Every request of this executor passes through here, so any task-specific handling belongs in
   * handleRequestImpl.
   */
  internal suspend fun handleRequest(
    taskExecutor: CancellableTaskExecutor<Task>,
    sshConfig: SshConfig,
    pool: Pool<CancellableTaskExecutor.RequestScope<Task>, SftpChannel>,
    requestScope: CancellableTaskExecutor.RequestScope<Task>,
  ) {
    val sshConfigName = sshConfig.name
    pool.withConnection<CancellableTaskExecutor<Task>, Unit>(requestScope, taskExecutor) {
      try {
        if (LOG.isTraceEnabled) LOG.trace("$sshConfigName: Started handling $requestScope")

        handleRequestImpl(requestScope.request, sshConfigName)

        if (LOG.isTraceEnabled) LOG.trace("$sshConfigName: Successfully finished $requestScope")
      }
      catch (e: Throwable) {
        // Cancellation is rethrown so it propagates. Any other error is only logged, so the
        // request's job completes normally and executeAndWait returns.
        if (e is ControlFlowException || e is CancellationException) {
          if (LOG.isTraceEnabled) LOG.trace("$requestScope is cancelled: $e")
          throw e
        }

        LOG.error("Failed to handle $requestScope for $sshConfigName, SFTP channel ${getConnectionIfCreated()}", e)
      }
    }
  }

  private suspend fun Pool<CancellableTaskExecutor.RequestScope<Task>, SftpChannel>.WithConnection<CancellableTaskExecutor<Task>>.handleRequestImpl(
    task: Task,
    sshConfigName: String,
  ) {
    when (task) {
      is Task.ServerToClient -> withContext(Dispatchers.IO) {
        downloadServerToClient(task)
      }

      is Task.ClientToServer -> {
        // An excluded path is skipped silently, and so is a whole excluded directory subtree,
        // because its children are never listed.
        if (task.localPathFilter.invoke(task.localPath).not()) {
          if (LOG.isTraceEnabled)
            LOG.trace("Path ${task.localPath} is excluded, so it won't be uploaded to $sshConfigName")
          return
        }

        if (task.localPath.isDirectory()) {
          withContext(Dispatchers.IO) {
            createClientToServerDirectory(task)
          }
          // Gives cancellation a chance to take effect after the remote directory is made and
          // before the local one is listed.
          yield()

          val children = task.localPath.listDirectoryEntries()

          withoutConnection { taskExecutor ->
            children
              .forEachConcurrent {
                // Each child becomes its own task with the same filter. For example, remotePath /r
                // and the child a.txt give /r/a.txt.
                taskExecutor.execute(Task.ClientToServer(it, "${task.remotePath}/${it.fileName.toString()}", task.localPathFilter)).join()
              }
          }
        }
        else {
          // LocalPath is a file, proceed under SFTP connection
          withContext(Dispatchers.IO) {
            uploadToServer(task)
          }
        }
      }

      is Task.DeleteOnServer -> {
        try {
          withContext(Dispatchers.IO) {
            deleteOnServer(task)
          }
        }
        catch (err: Throwable) {
          // Errors that are not SFTP errors, and any error on a task with retries off, are
          // rethrown unchanged.
          if (err !is SftpChannelException || !task.retryOnFailure) {
            throw err
          }

          // A directory delete that finds nothing is retried once as a file delete.
          if (task.isDirHint && err is SftpChannelNoSuchFileException) {
            if (LOG.isTraceEnabled) LOG.trace("Got SFTP File Not Exist trying to delete ${task.remotePath} as a directory")

            withoutConnection { taskExecutor ->
              taskExecutor.execute(task.copy(isDirHint = false)).join()
            }
          }
          else if (err.code == 4 /* 4 is FAILURE */) {
            if (LOG.isTraceEnabled)
              LOG.trace(when {
                           task.isDirHint ->
                             "Got SFTP Failure trying to delete ${task.remotePath} as a directory, so it must be not empty"
                           else ->
                             "Got SFTP Failure trying to delete ${task.remotePath} as a file, so it must be a directory"
                         })

            // The listing runs on the channel this request still holds.
            val children = getConnection().ls(task.remotePath)

            withoutConnection { taskExecutor ->
              children
                .forEachConcurrent {
                  // Children get the default flags, so nested directories go through this same
                  // failure-and-recurse path.
                  taskExecutor.execute(Task.DeleteOnServer("${task.remotePath}/${it.name}")).join()
                }

              // Once the children are gone, the path is deleted again as a directory with retries
              // off, so a second failure is thrown instead of recursing again.
              taskExecutor.execute(task.copy(isDirHint = true, retryOnFailure = false)).join()
            }
          }
          else {
            throw err
          }
        }
      }

      is Task.RenameOnServer -> withContext(Dispatchers.IO) {
        renameOnServer(task)
      }

      is Task.CopyOnServer -> withContext(Dispatchers.IO) {
        copyOnServer(task)
      }

      is Task.CreateRemoteDirectory -> withContext(Dispatchers.IO) {
        createRemoteDirectory(task)
      }
    }
  }

  /**
   * This starts one async per element, then awaits them in order. Inside coroutineScope, the first
   * failure cancels the rest and is rethrown to the caller.
   */
  private suspend inline fun <T> Iterable<T>.forEachConcurrent(crossinline block: suspend (T) -> Unit) {
    coroutineScope {
      map {
        async {
          block(it)
        }
      }.forEach {
        it.await()
      }
    }
  }
}
