/*
 * Launches a coroutine in the receiver scope and cancels its job when the given Disposable is
 * disposed.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.util.cancelOnDispose
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.runInCoroutine(disposable: Disposable, fn: suspend () -> Unit) {
    val job = launch { fn() }
    job.cancelOnDispose(disposable)
}
