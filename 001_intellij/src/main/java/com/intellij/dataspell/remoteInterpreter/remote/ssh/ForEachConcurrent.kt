package com.intellij.dataspell.remoteInterpreter.remote.ssh

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Launches [block] for every element in its own coroutine and returns once all of them have completed.
 */
internal suspend inline fun <T> Iterable<T>.forEachConcurrent(crossinline block: suspend (T) -> Unit) {
  // coroutineScope suspends until every launched child finishes, and a failure in one child
  // cancels the rest and is rethrown here.
  coroutineScope {
    forEach { launch { block(it) } }
  }
}
