// Stand-in for the host IDE's API of package com.intellij.util.io, written from this project's calls.
package com.intellij.util.io

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

/** Runs the action in a coroutine of its own, so that cancelling the caller does not cancel it. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
suspend fun <T> computeDetached(context: CoroutineContext = Dispatchers.IO, action: suspend CoroutineScope.() -> T): T =
  GlobalScope.async(Dispatchers.IO + context) { action() }.await()
