package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/** Holds the project's coroutine scope for work the visualization cell toolbar starts, which outlives the toolbar. */
@Service(Service.Level.PROJECT)
class VisualizationCellService(val coroutineScope: CoroutineScope)
