/*
 * Connects the visualization cell panel to notebook output rendering. It creates the panel for a
 * data key, refreshes the panel when a new key arrives, and reports whether an existing panel
 * belongs to a key.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.output

import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellsBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.createExecutionCountHolder
import com.intellij.jupyter.core.jupyter.editor.outputs.updateExecutionCountHolder
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Factory for creating Lets-Plot component in output
 */
class VisualCellOutputComponentFactory : NotebookOutputComponentFactory<VisualCellLetsPlotComponent, VisualCellOutputDataKey> {

  override fun getComponentClass(): Class<VisualCellLetsPlotComponent> = VisualCellLetsPlotComponent::class.java

  override fun getOutputDataKeyClass(): Class<VisualCellOutputDataKey> = VisualCellOutputDataKey::class.java

  /**
   * initialize must run before buildLetsPlotPanel, which reads dataKey. The created entry carries
   * an execution count holder built from the same key.
   */
  override fun createComponent(editor: EditorImpl, outputDataKey: VisualCellOutputDataKey): NotebookOutputComponentFactory.CreatedComponent<VisualCellLetsPlotComponent> {
    val component = VisualCellLetsPlotComponent().apply {
      initialize(outputDataKey)
      buildLetsPlotPanel(editor)
    }

    return NotebookOutputComponentFactory.CreatedComponent(
      component,
      NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
      false,
      true,
      { VisualizationCellsBundle.message("action.JupyterAddVisualizationCellAction.text") },
      createExecutionCountHolder(outputDataKey),
      null,
    )
  }

  override fun updateComponent(
    editor: EditorImpl,
    component: VisualCellLetsPlotComponent,
    outputDataKey: VisualCellOutputDataKey
  ) {
    // The component's existing execution count holder is updated in place, and then the new key is
    // stored. The plot itself is not rebuilt here.
    outputDataKey.updateExecutionCountHolder(with(NotebookOutputComponentFactory) { component.getExecutionCountHolder() })

    component.initialize(outputDataKey)
  }

  /**
   * A panel matches only a key equal to the one it was last given; any other key yields NONE.
   */
  override fun match(component: VisualCellLetsPlotComponent, outputDataKey: VisualCellOutputDataKey): NotebookOutputComponentFactory.Match {
    if (component.dataKey == outputDataKey) {
      return NotebookOutputComponentFactory.Match.SAME
    }
    return NotebookOutputComponentFactory.Match.NONE
  }
}
