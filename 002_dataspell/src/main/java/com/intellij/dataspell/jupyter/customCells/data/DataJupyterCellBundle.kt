/*
 * Looks up localized messages for the data cell features by key, filling in any parameters, from
 * the bundle loaded once by this object.
 */
package com.intellij.dataspell.jupyter.customCells.data

import com.intellij.DynamicBundle

object DataJupyterCellBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any): String {
    return BUNDLE.getMessage(key, *params)
  }

  private val BUNDLE = DynamicBundle(DataJupyterCellBundle::class.java, "messages.DataJupyterCellBundle")
}
