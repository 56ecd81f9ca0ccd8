// Stand-in for the host IDE's API of package org.jetbrains.concurrency, written from this project's calls.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

interface Promise<T> {
  /** Waits for the value; a timeout gives java.util.concurrent.TimeoutException, an error is rethrown. */
  fun blockingGet(timeout: Int, unit: TimeUnit): T?
}

open class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(result: T) { future.complete(result) }
  fun setError(error: Throwable) { future.completeExceptionally(error) }

  override fun blockingGet(timeout: Int, unit: TimeUnit): T? =
    try { if (timeout == 0) future.getNow(null) ?: throw java.util.concurrent.TimeoutException() else future.get(timeout.toLong(), unit) }
    catch (e: ExecutionException) { throw e.cause ?: e }
}

fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise<T>().also { it.setResult(value) }
