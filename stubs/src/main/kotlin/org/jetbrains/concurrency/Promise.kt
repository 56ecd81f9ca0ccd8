// Stand-in for the host IDE's API of package org.jetbrains.concurrency, written from this project's calls.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.future.await as awaitFuture

/** A result that comes later, over a CompletableFuture. */
interface Promise<T> {
  val future: CompletableFuture<T>

  fun <R> then(fn: (T) -> R): Promise<R> = AsyncPromise(future.thenApply(fn))
  fun onProcessed(fn: (T?) -> Unit): Promise<T> = apply { future.whenComplete { v, _ -> fn(v) } }
  fun blockingGet(timeout: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): T? = future.get(timeout.toLong(), unit)
}

open class AsyncPromise<T>(override val future: CompletableFuture<T> = CompletableFuture()) : Promise<T> {
  fun setResult(value: T) { future.complete(value) }
  fun setError(error: Throwable) { future.completeExceptionally(error) }
}

object Promises {
  @JvmStatic fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise(CompletableFuture.completedFuture(value))
}

suspend fun <T> Promise<T>.await(): T = future.awaitFuture()
