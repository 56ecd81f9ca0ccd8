// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.outputs, written from this project's calls.
package com.intellij.notebooks.visualization.outputs

import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.JComponent
import javax.swing.JLabel

/** What an output shows, as a key: outputs with equal keys show the same. */
interface NotebookOutputDataKey {
  fun getContentForDiffing(): Any
  val statisticKey: NotebookOutputKeyType
}

/** Makes the component of the outputs whose key has class [getOutputDataKeyClass]. */
interface NotebookOutputComponentFactory<C : JComponent, K : NotebookOutputDataKey> {
  enum class Match { NONE, COMPATIBLE, SAME }
  enum class WidthStretching { STRETCH_AND_SQUEEZE, STRETCH, SQUEEZE, NOTHING }

  class CreatedComponent<C : JComponent>(val component: C, val widthStretching: WidthStretching, val limitHeight: Boolean,
                                         val forceHeightLimitForComplexOutputs: Boolean, val collapsedTextSupplier: () -> String,
                                         val executionCountHolder: JLabel?, val disposable: Any?)

  fun getComponentClass(): Class<C>
  fun getOutputDataKeyClass(): Class<K>
  fun createComponent(editor: EditorImpl, outputDataKey: K): CreatedComponent<C>
  fun updateComponent(editor: EditorImpl, component: C, outputDataKey: K)
  fun match(component: C, outputDataKey: K): Match

  companion object {
    val EP_NAME = ExtensionPointName<NotebookOutputComponentFactory<*, *>>("com.intellij.notebooks.outputComponentFactory")
    private const val HOLDER = "executionCountHolder"

    /** The label that shows the output's execution count, kept on the component. */
    fun JComponent.getExecutionCountHolder(): JLabel? = getClientProperty(HOLDER) as? JLabel
  }
}
