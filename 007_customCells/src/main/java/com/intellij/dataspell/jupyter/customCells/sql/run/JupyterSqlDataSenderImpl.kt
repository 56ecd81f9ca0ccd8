/*
 * Sends code chunks to a notebook's Jupyter kernel session, with at most two sends awaiting a
 * kernel reply at once. Each `send` takes a permit from the shared semaphore, starts the
 * execution, and returns a Job. That Job completes on the execute reply or is cancelled when
 * starting the execution throws. The Factory takes the session from the notebook's execution
 * manager and fails with an error when there is none.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Semaphore

internal class JupyterSqlDataSenderImpl(private val jupyterSession: JupyterNotebookSession) : JupyterSqlDataSender {
  internal object Factory : JupyterSqlDataSenderFactory {
    override suspend fun create(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterSqlDataSender {
      val jupyterSession = JupyterExecutionManager.getInstance(project, notebookVirtualFile).session
        ?: error("Can't create Jupyter session")
      return JupyterSqlDataSenderImpl(jupyterSession)
    }
  }

  override suspend fun send(chunkCode: String): Job {
    // The Job is a child of the caller's Job, so the caller's coroutine does not finish until this
    // Job completes or is cancelled.
    val job = Job(currentCoroutineContext().job)
    // Suspends while two earlier sends still await replies. A third send resumes only when a reply
    // releases a permit.
    unrepliedMessagesCounter.acquire()
    try {
      jupyterSession.execute(chunkCode, null, listOf(object : JupyterExecutionCallback {
        override fun onExecuteReply(message: JupyterMessage) {
          // Each reply returns exactly the permit its send took, which lets one waiting send
          // proceed.
          unrepliedMessagesCounter.release()
          job.complete()
          // Disposes the callback after its reply, so it handles only one reply.
          Disposer.dispose(this as Disposable)
        }
      }), true)
    }
    catch (ex: JupyterKernelTerminatedException) {
      // No reply will arrive for this chunk, so the permit is returned here. Otherwise later sends
      // would block.
      unrepliedMessagesCounter.release()
      job.cancel("jupyter session $jupyterSession was cancelled", ex)
    }
    catch (t: Throwable) {
      unrepliedMessagesCounter.release()
      job.cancel("unknown exception", t)
    }
    return job
  }

  companion object {
    /**
     * Size of the window of chunks sent but not yet answered.
     */
    private const val MAX_MESSAGES_WAITING_JUPYTER_REPLAY = 2
  }

  private val unrepliedMessagesCounter = Semaphore(MAX_MESSAGES_WAITING_JUPYTER_REPLAY)
}
