/*
 * A Swing panel that renders a Vega-Lite style chart specification together with tabular rows,
 * with a read-only description area below the chart. Callers pass JSON to setJsonSpecification or
 * setJsonStringSpecification. These split the content into a description, a specification map and
 * a list of rows, store them, and then call recreatePlot. recreatePlot merges the rows into a copy
 * of the specification through withData and builds either a Lets-Plot Batik panel or a
 * DSChartPanel, depending on isFeatureEnabled. The stored map and rows are read by rendering, by
 * getSpecification and by the theme listener. The plain setters only store values, so recreatePlot
 * must follow them before the chart changes.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.intellij.charts.core.ChartPage
import com.intellij.charts.core.ChartPlotPanel
import com.intellij.charts.dataframe.DataFrame
import com.intellij.dataspell.charteditor.DSChartPanel
import com.intellij.dataspell.charteditor.LegendPosition
import com.intellij.dataspell.charteditor.headerFromValues
import com.intellij.dataspell.charteditor.isFeatureEnabled
import com.intellij.dataspell.charteditor.toColumnarData
import com.intellij.dataspell.charteditor.vegaLiteToEntity
import com.intellij.dataspell.jupyter.customCells.visualization.VisualizationCellsBundle
import com.intellij.ide.ui.LafManagerListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StartupUiUtil
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.HashMap
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import org.jetbrains.letsPlot.core.util.MonolithicCommon
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter

/**
 * A panel that displays a Lets-Plot visualization component with a description.
 */
class LetsPlotEDAViewer(
  parentDisposable: Disposable,
  private val presentationMode: PresentationMode = PresentationMode.AI_CHAT
) : JPanel(BorderLayout()), UiDataProvider, UserDataHolderEx {
  /**
   * Backs the UserDataHolderEx methods below by delegation; SELECTED_CELL_KEY values are kept
   * here.
   */
  private val userData = UserDataHolderBase()

  private var description = ""
  /**
   * The same map instance is kept for the panel's lifetime; setSpecification clears it and refills
   * it.
   */
  private val specificationMap: MutableMap<String, Any?> = HashMap()
  /**
   * Rows are kept apart from the specification and are merged into a copy only when rendering or
   * exporting.
   */
  private var data: List<Map<String, Any?>> = emptyList()

  private val plotContainerPanel = JPanel(BorderLayout())
  private val descriptionArea: JTextArea =
    JTextArea(description).apply {
      isEditable = false
      wrapStyleWord = true
      lineWrap = true
      border = JBUI.Borders.empty(5)
    }
  private val messageBusConnection: MessageBusConnection?

  init {
    // minimalSize is 300, scaled by JBUI for the screen, and is used for both the minimum and the
    // preferred size.
    this.minimumSize = JBUI.size(minimalSize, minimalSize)
    this.preferredSize = JBUI.size(minimalSize, minimalSize)

    this.isOpaque = false
    val descScrollPane =
      JBScrollPane(
        descriptionArea,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
      )
    add(plotContainerPanel, BorderLayout.CENTER)

    Box.createHorizontalBox().also {
      it.add(descScrollPane)
      it.add(Box.createHorizontalStrut(5))
      add(it, BorderLayout.SOUTH)
    }

    // The connection is tied to parentDisposable, so the theme subscription ends when that
    // disposable is disposed.
    messageBusConnection =
      ApplicationManager.getApplication().messageBus.connect(parentDisposable).also {
        it.subscribe(
          LafManagerListener.TOPIC,
          LafManagerListener {
            // The chart is rebuilt from the stored state so updateThemeFlavor picks up the new IDE
            // theme; with no data, recreatePlot adds nothing and the area stays empty.
            plotContainerPanel.removeAll()
            recreatePlot() // <<< new theme flavor
            plotContainerPanel.revalidate()
            plotContainerPanel.repaint()
          }
        )
      }
  }

  override fun <T> getUserData(key: Key<T>): T? =
    userData.getUserData(key)

  override fun <T> putUserData(key: Key<T>, value: T?) {
    userData.putUserData(key, value)
  }

  override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T =
    userData.putUserDataIfAbsent(key, value)

  override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean =
    userData.replace(key, oldValue, newValue)

  /**
   * When createLetsPlotComponent returns null, because there is no "data" key and no rows, the
   * current component is left in place.
   */
  fun recreatePlot() {
    val component = createLetsPlotComponent(specificationMap, data)
    component?.let { setPlotComponent(it) }
  }

  fun setDescription(description: String) {
    this.description = description
    descriptionArea.text = description
  }

  /**
   * Copies the entries, so later edits to the caller's map do not reach this viewer; it does not
   * redraw.
   */
  fun setSpecification(specificationMap: Map<String, Any?>) {
    this.specificationMap.clear()
    this.specificationMap.putAll(specificationMap)
  }

  fun setData(data: List<Map<String, Any?>>) {
    this.data = data
  }

  /**
   * Rows are replaced before parsing, so they stay updated even if parsing fails later. A missing
   * "specification" key makes getValue throw, and non-object JSON fails the cast; both reach the
   * error handler. The selected cell is only overwritten when one is given.
   */
  fun setJsonSpecification(jsonContent: String, data: DataFrame?, selectedCell: JupyterCell? = null) {
    try {
      val data = data?.let { LetsPlotGridModelUtil.toVegaLiteDataValues(it) } ?: emptyList()
      setData(data)

      val contentParsed = Json.parseToJsonElement(jsonContent) as JsonObject
      val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)

      setDescription(contentAsMap["description"] as? String ?: "No description")
      setSpecification(contentAsMap.getValue("specification") as MutableMap<String, Any?>)
      if (selectedCell != null) {
        putUserData(SELECTED_CELL_KEY, selectedCell)
      }

      recreatePlot()
    }
    catch (e: Exception) {
      handleJsonParsingError(e, jsonContent)
    }
  }

  /**
   * Only serialization failures replace the specification, storing the raw text under
   * "parsingFailure"; other failures keep the previous specification, while description and rows
   * may already be updated.
   */
  private fun handleJsonParsingError(e: Exception, jsonContent: String) {
    if (e is SerializationException) {
      setSpecification(mapOf("parsingFailure" to jsonContent))
    }
    // The error area is shown inside plotContainerPanel, so a later successful plot replaces it.
    JTextArea(VisualizationCellsBundle.message("error.parsing.specification.0", e.message ?: "")).also {
      it.isEditable = false
      it.foreground = JBColor.RED
      setPlotComponent(it)
    }
  }

  /**
   * Accepts either a wrapper object with a "specification" key or a bare spec; rows come from
   * data.values, and anything else yields an empty list.
   */
  fun setJsonStringSpecification(jsonContent: String) {
    try {
      val contentParsed = PlotSpecsUtil.parseJsonString(jsonContent)
      val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)
      val data =
        (((contentAsMap["data"] as? Map<*, *>)?.get("values")) as? List<Map<String, Any>>) ?: emptyList()
      setData(data)

      setDescription(contentAsMap["description"] as? String ?: "No description")

      // For a bare spec only these four top-level keys are carried over; any other top-level key
      // is dropped.
      val innerSpecificationJsonObject = buildJsonObject {
        contentParsed["\$schema"]?.let { put("\$schema", it) }
        contentParsed["mark"]?.let { put("mark", it) }
        contentParsed["encoding"]?.let { put("encoding", it) }
        contentParsed["title"]?.let { put("title", it) }
      }
      // Wrapping and then unwrapping passes the inner object through convertJsonObject, so it
      // becomes the same map form as in the wrapper branch.
      val defaultSpecification = buildJsonObject {
        put("specification", innerSpecificationJsonObject)
      }.let {
        PlotSpecsUtil.convertJsonObject(it)["specification"] as MutableMap<String, Any?>
      }

      // The wrapper's "specification" wins when present, even if the top-level mark or encoding
      // keys also exist.
      val specification: MutableMap<String, Any?> =
        if (contentAsMap.containsKey("specification")) {
          contentAsMap.getValue("specification") as MutableMap<String, Any?>
        }
        else {
          defaultSpecification
        }

      setSpecification(specification)

      recreatePlot()
    }
    catch (ex: Exception) {
      handleJsonParsingError(ex, jsonContent)
    }
  }

  /**
   * Returns the Vega-Lite specification with data and description.
   */
  fun getSpecification(): Map<String, Any?> {
    // withData returns a new map, so adding the description never touches specificationMap. For
    // example, {mark: bar} with two rows becomes {mark: bar, data: {values: [two rows]},
    // description: ...}.
    val vegaSpec = withData(specificationMap, data)
    vegaSpec["description"] = description
    return vegaSpec
  }

  private fun createLetsPlotComponent(vegaSpec: Map<String, Any?>, data: List<Map<String, Any?>>): JComponent? {
    // For example, a spec without "data" and with no rows gives null, and callers keep whatever is
    // shown.
    if (!vegaSpec.containsKey("data") && data.isEmpty()) return null

    val vegaSpecWithData = withData(vegaSpec, data)
    // Flag off: the spec is converted to Lets-Plot, processed, given a theme flavor and shown
    // through Batik. Flag on: a DSChartPanel is built from the spec and the rows.
    val component = if (!isFeatureEnabled()) {
      VegaLiteConverter.toLetsPlotSpec(vegaSpecWithData).let { rawSpec ->
        MonolithicCommon.processRawSpecs(rawSpec, false).also {
          updateThemeFlavor(it)
        }.let {
          @Suppress("NAME_SHADOWING") val it = ChartPage.ChartPlotComponentProviderBatik(it)
          object : ChartPlotPanel(it) {
            // Reports a minimal preferred width and keeps the natural height.
            override fun getPreferredSize(): Dimension {
              return Dimension(10, super.getPreferredSize().height)
            }
          }
        }
      }
    }
    else {
      // The header comes from the separately stored rows, not from values embedded in the spec's
      // own "data".
      val header = headerFromValues(data)
      val entity = vegaLiteToEntity(vegaSpecWithData, header)
      val legendPosition =
        when (presentationMode) {
          PresentationMode.AI_CHAT -> LegendPosition.none
          PresentationMode.VISUALIZATION_CELL -> LegendPosition.right
        }
      DSChartPanel(entity, vegaSpecWithData, toColumnarData(data), legendPosition)
        .let {
          object : MouseWheelTemporaryHack(it) {
            override fun getPreferredSize(): Dimension {
              return Dimension(10, super.getPreferredSize().height)
            }
          }
        }
    }
    return component
  }

  /**
   * Sets the Lets-Plot theme flavor to match the IDE theme unless a flavor is already set.
   */
  private fun updateThemeFlavor(processedSpec: MutableMap<String, Any>) {
    fun getLetsPlotFlavor(isDark: Boolean): String {
      return if (isDark) "darcula" else "high_contrast_light"
    }

    // compute swaps the theme for a mutable copy and only fills a missing flavor. A spec-chosen
    // flavor such as "solarized" stays; an absent theme becomes {flavor: darcula} in a dark IDE.
    processedSpec.compute("theme") { _, theme ->
      val mutableTheme = (theme as? Map<*, *>)?.toMutableMap() ?: mutableMapOf()
      mutableTheme.apply {
        putIfAbsent("flavor", getLetsPlotFlavor(StartupUiUtil.isDarkTheme))
      }
    }
  }

  fun setPlotComponent(plotComponent: JComponent?) {
    // Passing null leaves the area empty; revalidate and repaint make the swap visible.
    plotContainerPanel.removeAll()
    if (plotComponent != null) {
      plotContainerPanel.add(plotComponent, BorderLayout.CENTER)
    }
    plotContainerPanel.revalidate()
    plotContainerPanel.repaint()
  }

  /**
   * Exposes this viewer to actions through AI_LETS_PLOT_KEY.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    sink[AI_LETS_PLOT_KEY] = this
  }

  enum class PresentationMode {
    VISUALIZATION_CELL, AI_CHAT,
  }

  companion object {
    /**
     * Replaces the whole top-level "data" with the DataFrame rows as {values: ...}, keeps the
     * other keys and returns pretty-printed JSON. Any failure is rethrown as
     * IllegalArgumentException with the cause attached.
     */
    fun replaceJsonDataWithDataFrame(jsonString: String, dataFrame: DataFrame): String {
      try {
        val contentParsed = parseJsonString(jsonString)
        val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)

        // Convert DataFrame to VegaLite data values
        val dataValues = LetsPlotGridModelUtil.toVegaLiteDataValues(dataFrame)

        // Replace the data section
        contentAsMap["data"] = mapOf("values" to dataValues)

        // Convert back to JSON string
        val jsonElement = PlotSpecsUtil.dumpToJson(contentAsMap)
        return PlotSpecsUtil.prettyPrint.encodeToString(JsonElement.serializer(), jsonElement)
      }
      catch (e: Exception) {
        throw IllegalArgumentException("Failed to replace data in JSON: ${e.message}", e)
      }
    }
  }
}
