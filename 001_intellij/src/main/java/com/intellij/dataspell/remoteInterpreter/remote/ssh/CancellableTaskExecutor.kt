/*
 * Runs each request as a lazy coroutine in the given scope and keeps its RequestScope in a shared
 * concurrent set until the job completes. Before the job starts, suppressOtherJobs receives the
 * new scope and every other registered one. The job then starts only if it has not been cancelled.
 * A request executed from inside a running handler keeps that handler's group id, so related work
 * shares one id.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.concurrency.ConcurrentCollectionFactory
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Launches each request as a lazy job and lets [suppressOtherJobs] deal with the other known requests before starting it.
 */
class CancellableTaskExecutor<in Request>(
  private val coroutineScope: CoroutineScope,
  private val name: String,
  private val handleRequest: suspend CancellableTaskExecutor<Request>.(RequestScope<Request>) -> Unit,
  private val suppressOtherJobs: CoroutineScope.(current: RequestScope<Request>, old: Sequence<RequestScope<Request>>) -> Unit,
) {
  /**
   * Gives ids 0, 1, 2 and so on to top-level requests, atomically, so concurrent callers never
   * share an id.
   */
  private val idGen = AtomicLong()
  private val scopes = ConcurrentCollectionFactory.createConcurrentSet<RequestScope<Request>>()

  class RequestScope<out Request>(
    private val executorName: String,
    val groupId: Long,
    val request: Request,
  ) : AbstractCoroutineContextElement(Key) {
    override fun toString(): String = "Job group $groupId: $executorName $request"

    companion object Key : CoroutineContext.Key<RequestScope<*>>
  }

  suspend fun execute(request: Request): Job {
    // Nested requests reuse the group id of the request they are executed from
    val id = coroutineContext[RequestScope.Key]?.groupId ?: idGen.getAndIncrement()
    val scope = RequestScope(name, id, request)
    val job = coroutineScope.launch(scope, start = CoroutineStart.LAZY) {
      this@CancellableTaskExecutor.handleRequest(scope)
    }
    // A job that is cancelled before it starts still completes, so its scope is removed in that
    // case too.
    job.invokeOnCompletion { scopes.remove(scope) }

    scopes.add(scope)
    // coroutineScope waits for any children launched by suppressOtherJobs before the new job is
    // started.
    coroutineScope {
      suppressOtherJobs(this, scope, scopes.asSequence().filter { it != scope })
    }
    // A lazy job cancelled during suppression is never started.
    if (!job.isCancelled) {
      job.start()
    }
    return job
  }
}
