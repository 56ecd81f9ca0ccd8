/*
 * Looks up localized messages for the variable cells in the messages.VariablesJupyterCellsBundle
 * resource, filling in the given parameters.
 */
package com.intellij.dataspell.jupyter.customCells.variables

import com.intellij.DynamicBundle
import kotlin.jvm.JvmStatic

object VariablesJupyterCellsBundle {

  private val BUNDLE: DynamicBundle = DynamicBundle(VariablesJupyterCellsBundle::class.java, "messages.VariablesJupyterCellsBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any): String = BUNDLE.getMessage(key, *params)
}
