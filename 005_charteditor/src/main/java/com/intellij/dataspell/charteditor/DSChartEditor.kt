/*
 * Builds the Swing panel that shows a chart: a border-layout panel hosting a Jewel Compose panel
 * that renders ComposePanel for the given data.
 */
package com.intellij.dataspell.charteditor

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBPanel
import androidx.compose.runtime.CompositionLocalProvider
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.ui.component.styling.LocalSimpleListItemStyleStyle

class DSChartEditor(
  val project: Project,
  chartData: DSChartData,
) : JBPanel<DSChartEditor>() {

  init {
    layout = BorderLayout()
    // Read once at construction, so later colour-scheme changes do not repaint this background.
    background = EditorColorsManager.getInstance().globalScheme.defaultBackground

    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // Clicking anywhere on the panel pulls keyboard focus into it.
        requestFocusInWindow()
      }
    })

    val composeComponent = JewelComposePanel {
      CompositionLocalProvider {
        // List items inside the chart UI get DsListItemStyle instead of the default simple list
        // item style.
        CompositionLocalProvider(
          LocalSimpleListItemStyleStyle provides DsListItemStyle(),
        ) {
          ComposePanel(chartData = chartData)
        }
      }
    }

    add(composeComponent, BorderLayout.CENTER)
  }

  /**
   * Called from ChartFileEditor.dispose before it drops its reference; the body does nothing.
   */
  fun onEditorDispose() {}
}
