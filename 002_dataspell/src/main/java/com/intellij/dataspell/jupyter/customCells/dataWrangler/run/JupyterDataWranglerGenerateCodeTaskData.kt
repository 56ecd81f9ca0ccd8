package com.intellij.dataspell.jupyter.customCells.dataWrangler.run

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import kotlinx.coroutines.CompletableDeferred

/** The cell whose code is generated, and the signal that its table info has been looked up. */
class JupyterDataWranglerGenerateCodeTaskData(val cell: JupyterCell, val tableInfoResolved: CompletableDeferred<Unit>)
