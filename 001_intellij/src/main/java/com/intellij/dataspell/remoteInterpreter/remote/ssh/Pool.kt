package com.intellij.dataspell.remoteInterpreter.remote.ssh

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

/**
 * Channel holds exactly capacity slots, each a pooled connection or null, so at most capacity
 * connections are lent out at once.
 */
internal class Pool<T, C>(
  capacity: Int,
  private val factory: suspend (T, C?) -> C,
  private val returnFilter: (T, C) -> Boolean,
) {
  @PoolDsl
  inner class WithConnection<O> internal constructor(
    private val task: T,
    private val exclusiveObj: O,
  ) {
    private var _connection: C? = null

    /**
     * Suspends until a slot is free; factory receives the slot's previous connection, or null, and
     * may reuse or replace it.
     */
    suspend fun getConnection(): C = _connection ?: pool.receive().let { slot ->
      // The slot goes back to the pool when no connection can be made, or the pool would shrink for good
      try { factory(task, slot) } catch (e: Throwable) { pool.send(null); throw e }
    }.also { _connection = it }

    fun getConnectionIfCreated(): C? = _connection

    suspend fun <R> withConnection(block: suspend WithConnection<O>.() -> R): R {
      return try {
        block()
      }
      finally {
        returnConnection()
      }
    }

    /**
     * Releases the slot before running block, so other tasks can proceed while this one works
     * without a connection.
     */
    suspend fun <R> withoutConnection(block: suspend WithoutConnection.(O) -> R): R {
      returnConnection()
      return block(WithoutConnection(), exclusiveObj)
    }

    // Hands the connection back to the pool, or a free slot if the filter rejects it
    private suspend fun returnConnection() {
      val conn = _connection ?: return
      _connection = null
      pool.send(if (returnFilter(task, conn)) conn else null)
    }
  }

  @PoolDsl
  class WithoutConnection internal constructor()

  private val pool = Channel<C?>(capacity)

  /**
   * Seeding null slots fills the channel to capacity, so send never suspends and runBlocking
   * returns at once.
   */
  init {
    runBlocking {
      repeat(capacity) {
        pool.send(null)
      }
    }
  }

  suspend fun <O, R> withConnection(
    task: T,
    exclusiveObj: O,
    block: suspend WithConnection<O>.() -> R,
  ): R {
    return WithConnection(task, exclusiveObj).withConnection { block() }
  }

  @DslMarker
  annotation class PoolDsl
}
