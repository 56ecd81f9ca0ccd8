// Stand-in for the host IDE's API of package com.intellij.openapi.util.registry, written from this project's calls.
package com.intellij.openapi.util.registry

/** The registry keys plugin.xml declares, with their defaults, and the launcher's `--registry key=value`. */
object Registry {
  val values = java.util.concurrent.ConcurrentHashMap<String, String>()

  private fun value(key: String): String = values[key] ?: throw java.util.MissingResourceException("registry key is not declared: $key", "Registry", key)

  @JvmStatic fun `is`(key: String): Boolean = value(key).toBoolean()
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = values[key]?.toBoolean() ?: defaultValue
  @JvmStatic fun intValue(key: String, defaultValue: Int, minValue: Int, maxValue: Int): Int =
    (values[key]?.toIntOrNull() ?: defaultValue).coerceIn(minValue, maxValue)
}
