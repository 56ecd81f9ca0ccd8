/*
 * Declares the name of the message bundle as a constant excluded from localization.
 */
package com.intellij.dataspell.jupyter.customCells.data

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE_FQN = "messages.DataJupyterCellBundle"
