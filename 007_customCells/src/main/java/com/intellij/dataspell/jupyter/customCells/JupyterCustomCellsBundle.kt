/*
 * Exposes a message lookup over the JupyterCustomCellsBundle resource bundle, returning localized
 * text for a key checked against that bundle and filling in the given parameters.
 */
package com.intellij.dataspell.jupyter.customCells

import com.intellij.DynamicBundle
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE_FQN: String = "messages.JupyterCustomCellsBundle"

object JupyterCustomCellsBundle {
  private val BUNDLE = DynamicBundle(JupyterCustomCellsBundle::class.java, BUNDLE_FQN)

  @JvmStatic
  fun message(key: @PropertyKey(resourceBundle = BUNDLE_FQN) String, vararg params: Any): @Nls String = BUNDLE.getMessage(key, *params)
}
