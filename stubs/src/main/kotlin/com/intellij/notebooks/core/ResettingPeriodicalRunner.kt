// Stand-in for the host IDE's API of package com.intellij.notebooks.core, written from this project's calls.
package com.intellij.notebooks.core

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs a task at once and then again after each period, until its scope is cancelled. Each run counts as background work. */
class ResettingPeriodicalRunner private constructor(val job: Job) {
  companion object {
    @JvmStatic fun create(scope: CoroutineScope, periodMillis: Long, task: suspend () -> Unit): ResettingPeriodicalRunner {
      val app = ApplicationManager.getApplication()
      app.backgroundStart()
      val job = scope.launch {
        var first = true
        while (true) {
          if (!first) app.backgroundStart()
          first = false
          try { task() } finally { app.backgroundEnd() }
          delay(periodMillis)
        }
      }
      return ResettingPeriodicalRunner(job)
    }
  }
}
