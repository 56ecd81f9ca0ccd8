// Stand-in for the host IDE's API of package com.intellij.openapi.wm, written from this project's calls.
package com.intellij.openapi.wm

import java.awt.Component

class IdeFocusManager private constructor() {
  /**
   * Runs the runnable at once, unlike the IDE, which can defer it until pending focus requests
   * settle.
   */
  fun doWhenFocusSettlesDown(runnable: Runnable) = runnable.run()
  fun requestFocus(c: Component, forced: Boolean) { c.requestFocusInWindow() }

  companion object {
    private val instance = IdeFocusManager()
    @JvmStatic fun getGlobalInstance() = instance
    @JvmStatic fun getInstance(project: com.intellij.openapi.project.Project?) = instance
  }
}
