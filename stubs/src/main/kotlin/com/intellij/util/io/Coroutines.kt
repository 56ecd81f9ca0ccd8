// Stand-in for the host IDE's API of package com.intellij.util.io, written from this project's calls.
package com.intellij.util.io

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.await as awaitPromise

suspend fun <T> Promise<T>.await(): T = awaitPromise()

/**
 * Runs [action] in a job that is not a child of the caller's: the caller's cancellation stops the wait, not the work.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
suspend fun <T> computeDetached(context: CoroutineContext, action: suspend CoroutineScope.() -> T): T {
  val deferred = GlobalScope.async(context, block = action)
  try {
    return deferred.await()
  } catch (e: kotlinx.coroutines.CancellationException) {
    if (!coroutineContext.job.isActive) deferred.cancel()
    throw e
  }
}
