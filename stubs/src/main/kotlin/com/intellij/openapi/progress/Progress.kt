// Stand-in for the host IDE's API of package com.intellij.openapi.progress, written from this project's calls.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ControlFlowException
import kotlinx.coroutines.CoroutineScope

/** The scope an action's coroutines run in: the application's, which the launcher waits for. */
fun currentThreadCoroutineScope(): CoroutineScope = ApplicationManager.getApplication().coroutineScope

interface ProgressIndicator

class EmptyProgressIndicator : ProgressIndicator

class ProcessCanceledException : RuntimeException(), ControlFlowException

/** Runs [action]; what it launches in currentThreadCoroutineScope() goes on in the application's scope. */
fun <T> withCurrentThreadCoroutineScopeBlocking(action: () -> T): T = action()
