/*
 * Renders a chart spec plus row data inside a Swing panel, either through DSChartPanel when
 * isFeatureEnabled() is true or by converting it to a Lets-Plot spec drawn with Batik. Callers
 * load the spec, description and rows through the plain setters or the two JSON entry points; the
 * plain setters do not redraw, so recreatePlot must follow them. recreatePlot builds a new
 * component and swaps it into plotContainerPanel, and a look-and-feel listener rebuilds it when
 * the theme changes. A parsing failure puts a red, read-only error text where the plot was. The
 * panel also serves as a user-data holder by delegating to its own UserDataHolderBase.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.intellij.charts.core.ChartPage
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
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StartupUiUtil
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import org.jetbrains.letsPlot.core.util.MonolithicCommon
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter

/**
 * presentationMode only matters on the DSChartPanel path, where it picks the legend: right for
 * VISUALIZATION_CELL and none for AI_CHAT.
 */
class LetsPlotEDAViewer(
  parentDisposable: Disposable,
  private val presentationMode: PresentationMode = PresentationMode.AI_CHAT
) : JPanel(BorderLayout()), UiDataProvider, UserDataHolderEx {

  enum class PresentationMode {
    VISUALIZATION_CELL, AI_CHAT
  }

  private var description = ""
  /**
   * setSpecification clears this map and refills it, so later changes to the caller's map do not
   * reach its top-level entries.
   */
  private val specificationMap: MutableMap<String, Any?> = HashMap()
  private var data: List<Map<String, Any>> = emptyList()
  private val plotContainerPanel = JPanel(BorderLayout())
  private val userData = UserDataHolderBase()

  /**
   * The connection is bound to parentDisposable and ends with it. On a theme change the container
   * is emptied before recreatePlot runs, so if no plot can be built (no data at all) the panel is
   * left blank.
   */
  private val messageBusConnection: MessageBusConnection? = ApplicationManager.getApplication().messageBus.connect(parentDisposable).apply {
    subscribe(LafManagerListener.TOPIC, LafManagerListener {
      plotContainerPanel.removeAll()
      recreatePlot()
      plotContainerPanel.revalidate()
      plotContainerPanel.repaint()
    })
  }

  init {
    // JBUI.size scales 300x300 for the current screen scale.
    minimumSize = JBUI.size(300, 300)
    preferredSize = JBUI.size(300, 300)
    isOpaque = false

    add(plotContainerPanel, BorderLayout.CENTER)
  }

  override fun <T : Any?> getUserData(key: Key<T?>): T? {
    return userData.getUserData(key)
  }

  override fun <T : Any?> putUserData(key: Key<T?>, value: T?) {
    userData.putUserData(key, value)
  }

  override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T {
    return userData.putUserDataIfAbsent(key, value)
  }

  override fun <T : Any?> replace(key: Key<T?>, oldValue: T?, newValue: T?): Boolean {
    return userData.replace(key, oldValue, newValue)
  }

  /**
   * When createLetsPlotComponent returns null, setPlotComponent is skipped and the current
   * component stays on screen.
   */
  fun recreatePlot() {
    createLetsPlotComponent(specificationMap, data)?.let(::setPlotComponent)
  }

  fun setDescription(description: String) {
    this.description = description
  }

  fun setSpecification(specificationMap: Map<String, Any?>) {
    this.specificationMap.clear()
    this.specificationMap.putAll(specificationMap)
  }

  fun setData(data: List<Map<String, Any>>) {
    this.data = data
  }

  /**
   * The rows are converted before the JSON is parsed, so they are replaced even if parsing later
   * fails. Non-object JSON throws ClassCastException and a missing "specification" key throws
   * NoSuchElementException; the catch handles both.
   */
  fun setJsonSpecification(jsonContent: String, data: DataFrame?, selectedCell: JupyterCell? = null) {
    try {
      this.data = data?.let(LetsPlotGridModelUtil::toVegaLiteDataValues) ?: emptyList()
      val contentParsed = Json.parseToJsonElement(jsonContent) as JsonObject
      val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)
      description = contentAsMap["description"] as? String ?: "No description"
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
   * Only SerializationException, meaning malformed JSON, stores the raw text under
   * "parsingFailure", where getSpecification will return it. Other failures keep the previous
   * specification but still show the error.
   */
  private fun handleJsonParsingError(e: Exception, jsonContent: String) {
    if (e is SerializationException) {
      setSpecification(mapOf("parsingFailure" to jsonContent))
    }
    val errorTextArea = JTextArea(VisualizationCellsBundle.message("error.parsing.specification.0", e.message ?: ""))
    errorTextArea.isEditable = false
    errorTextArea.foreground = JBColor.RED
    // The error area is shown inside plotContainerPanel, so a later plot replaces it.
    setPlotComponent(errorTextArea)
  }

  /**
   * Reads a flat Vega-Lite object. Rows come from data.values, and only $schema, mark, encoding
   * and title are carried into the rebuilt spec. For
   * {"mark":"bar","encoding":{...},"data":{"values":[r1,r2]}} the spec becomes {mark, encoding}
   * and data becomes [r1, r2].
   */
  fun setJsonStringSpecification(jsonContent: String) {
    try {
      val contentParsed = PlotSpecsUtil.parseJsonString(jsonContent)
      val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)
      data = ((contentAsMap["data"] as? Map<*, *>)?.get("values") as? List<Map<String, Any>>) ?: emptyList()
      description = contentAsMap["description"] as? String ?: "No description"
      val innerSpecificationJsonObject = buildJsonObject {
        contentParsed["\$schema"]?.let { put("\$schema", it) }
        contentParsed["mark"]?.let { put("mark", it) }
        contentParsed["encoding"]?.let { put("encoding", it) }
        contentParsed["title"]?.let { put("title", it) }
      }
      val outerJsonObject = buildJsonObject {
        put("specification", innerSpecificationJsonObject)
      }
      // Sending the built object through convertJsonObject turns its JsonElements into plain maps
      // and lists, the same form as contentAsMap.
      val outerMap = PlotSpecsUtil.convertJsonObject(outerJsonObject)
      val specificationMap = (outerMap["specification"] as MutableMap<String, Any?>)
      // An explicit "specification" entry takes precedence over the top-level plot fields
      val finalSpecification = if (contentAsMap.containsKey("specification")) {
        contentAsMap.getValue("specification") as MutableMap<String, Any?>
      }
      else {
        specificationMap
      }
      setSpecification(finalSpecification)
      recreatePlot()
    }
    catch (e: Exception) {
      handleJsonParsingError(e, jsonContent)
    }
  }

  /**
   * Merges the stored rows into the spec with withData, then writes the current description into
   * the result under "description".
   */
  fun getSpecification(): MutableMap<String, Any?> {
    val vegaSpec = specificationMap.withData(data)
    return vegaSpec.also { convertedSpec ->
      convertedSpec["description"] = description
    }
  }

  private fun createLetsPlotComponent(vegaSpec: Map<String, Any?>, data: List<Map<String, Any>>): JComponent? {
    // Returns null when the spec embeds no "data" key and there are no rows. For example, {mark:
    // "bar"} with an empty list gives nothing to draw.
    if (!vegaSpec.containsKey("data") && data.isEmpty()) return null
    return if (isFeatureEnabled()) {
      val header = headerFromValues(data)
      val entity = vegaLiteToEntity(vegaSpec, header)
      val map = data.toColumnarData()
      // Despite its name, this variable holds the legend position chosen for the mode.
      val none = when (presentationMode) {
        PresentationMode.VISUALIZATION_CELL -> LegendPosition.right
        PresentationMode.AI_CHAT -> LegendPosition.none
      }
      val component = DSChartPanel(entity, vegaSpec, map, none)
      object : JPanel(BorderLayout()) {
        init {
          add(component, BorderLayout.CENTER)
        }
      }
    }
    else {
      // The Batik path needs the rows inside the spec itself, while DSChartPanel above gets them
      // separately as columnar data.
      val vegaSpecWithData = vegaSpec.withData(data)
      val letsPlotSpec = VegaLiteConverter.toLetsPlotSpec(vegaSpecWithData)
      val processedSpec = MonolithicCommon.processRawSpecs(letsPlotSpec, frontendOnly = false)
      // Gives the Lets-Plot theme a flavor that matches the IDE theme before rendering.
      processedSpec.updateThemeFlavor()
      val batik = ChartPage.ChartPlotComponentProviderBatik(processedSpec)
      object : JPanel(BorderLayout()) {
        init {
          add(batik.createComponent(null), BorderLayout.CENTER)
        }
      }
    }
  }

  /**
   * Existing theme entries and an explicit flavor are kept; only a missing flavor is filled in. On
   * a dark theme, {"name":"minimal"} becomes {"name":"minimal","flavor":"darcula"}.
   */
  private fun MutableMap<String, Any>.updateThemeFlavor() {
    compute("theme") { _, value ->
      val theme: MutableMap<String, Any?> = (value as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
      theme.putIfAbsent("flavor", letsPlotFlavor(StartupUiUtil.isDarkTheme))
      theme
    }
  }

  private fun letsPlotFlavor(isDark: Boolean): String {
    return if (isDark) "darcula" else "high_contrast_light"
  }

  /**
   * Passing null empties the container. Revalidate and repaint are needed after removeAll/add so
   * Swing lays out and redraws the new child.
   */
  fun setPlotComponent(plotComponent: JComponent?) {
    plotContainerPanel.removeAll()
    plotComponent?.let { plotContainerPanel.add(it, BorderLayout.CENTER) }
    plotContainerPanel.revalidate()
    plotContainerPanel.repaint()
  }

  /**
   * Makes this viewer available to actions under AI_LETS_PLOT_KEY.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    sink[AI_LETS_PLOT_KEY] = this
  }

  companion object {
    /**
     * Overwrites the JSON's "data" with {"values": rows taken from dataFrame} and returns it
     * pretty-printed. Any failure is rethrown as IllegalArgumentException, with the original
     * exception as its cause.
     */
    fun replaceJsonDataWithDataFrame(jsonString: String, dataFrame: DataFrame): String {
      return try {
        val contentParsed = parseJsonString(jsonString)
        val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)
        val dataValues = LetsPlotGridModelUtil.toVegaLiteDataValues(dataFrame)
        contentAsMap["data"] = mapOf("values" to dataValues)
        val jsonElement = PlotSpecsUtil.dumpToJson(contentAsMap)
        PlotSpecsUtil.prettyPrint.encodeToString(JsonElement.serializer(), jsonElement)
      }
      catch (e: Exception) {
        throw IllegalArgumentException("Failed to replace data in JSON: ${e.message}", e)
      }
    }
  }
}
