// Stand-in for the host IDE's API of package com.intellij.charts.utils, written from this project's calls.
package com.intellij.charts.utils

import com.intellij.DynamicBundle

object ChartMessagesBundle : DynamicBundle(ChartMessagesBundle::class.java, "messages.ChartMessagesBundle") {
  @JvmStatic fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
