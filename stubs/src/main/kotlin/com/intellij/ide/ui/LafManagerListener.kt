// Stand-in for the host IDE's API of package com.intellij.ide.ui, written from this project's calls.
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

/** Hears the IDE's look change; the stand-in's look does not change. */
fun interface LafManagerListener {
  fun lookAndFeelChanged()

  companion object {
    @JvmField val TOPIC = Topic("LaF changed", LafManagerListener::class.java)
  }
}
