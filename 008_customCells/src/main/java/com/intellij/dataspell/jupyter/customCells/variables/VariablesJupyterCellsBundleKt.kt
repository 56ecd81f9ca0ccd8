/*
 * Declares a private constant holding the variable cells message bundle's resource name.
 */
package com.intellij.dataspell.jupyter.customCells.variables

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE_FQN = "messages.VariablesJupyterCellsBundle"
