/*
 * Looks up localized strings for visualization cells from the messages.VisualizationCellsBundle
 * resource bundle.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE_FQN = "messages.VisualizationCellsBundle"

object VisualizationCellsBundle {
  /**
   * Returns the bundle text for key, with params filled into its placeholders.
   */
  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE_FQN) key: String, vararg params: Any): String =
    BUNDLE.getMessage(key, *params)

  private val BUNDLE = DynamicBundle(VisualizationCellsBundle::class.java, BUNDLE_FQN)
}
