// Stand-in for the host IDE's API of package com.intellij, written from this project's calls.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val bundleClass: Class<*>, private val pathToBundle: String) {
  /**
   * Root locale only, unlike the IDE, which follows its language pack.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String {
    val text = bundle.getString(key)
    return if (params.isEmpty()) text else MessageFormat(text).format(params)
  }

  fun getLazyMessage(key: String, vararg params: Any?): java.util.function.Supplier<String> = java.util.function.Supplier { getMessage(key, *params) }
}
