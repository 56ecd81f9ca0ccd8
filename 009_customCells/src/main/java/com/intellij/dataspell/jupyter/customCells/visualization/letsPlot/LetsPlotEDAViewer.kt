/*
 * Renders a Vega-Lite chart spec as a Lets-Plot figure, with a read-only description area below
 * it. The two JSON setters store the data rows, the description and the spec map in separate
 * fields, then call recreatePlot. recreatePlot merges them, converts the result and swaps the new
 * component into the plot container. If parsing or plotting fails inside those setters, a red
 * error text takes the plot's place. A look-and-feel listener rebuilds the plot so its flavor
 * follows the light or dark theme. The panel also exposes itself through AI_LETS_PLOT_KEY and
 * stores user data such as the selected cell.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.intellij.charts.core.ChartPage
import com.intellij.charts.dataframe.DataFrame
import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.ide.ui.LafManagerListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StartupUiUtil
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
import javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import org.jetbrains.letsPlot.core.util.MonolithicCommon
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter

private const val minimalSize = 300

class LetsPlotEDAViewer(parentDisposable: Disposable) : JPanel(BorderLayout()), UiDataProvider, UserDataHolderEx {
  /**
   * Backing store that all four UserDataHolderEx overrides delegate to.
   */
  private val userData = UserDataHolderBase()
  /**
   * Holds the spec without its rows; withData merges the rows in only when they are needed.
   */
  private var specificationMap = hashMapOf<String, Any>()
  private var data: List<Any> = emptyList()
  private var description: String = ""
  private val plotContainerPanel: JPanel
  private val descriptionArea: JTextArea
  private val messageBusConnection: MessageBusConnection

  override fun <T : Any> getUserData(key: Key<T>): T? {
    return userData.getUserData(key)
  }

  override fun <T : Any> putUserData(key: Key<T>, value: T?) {
    userData.putUserData(key, value)
  }

  override fun <T : Any?> putUserDataIfAbsent(key: Key<T>, value: T & Any): T & Any {
    return userData.putUserDataIfAbsent(key, value)
  }

  override fun <T : Any?> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean {
    return userData.replace(key, oldValue, newValue)
  }

  init {
    minimumSize = JBUI.size(minimalSize, minimalSize)
    preferredSize = JBUI.size(minimalSize, minimalSize)
    isOpaque = false

    plotContainerPanel = JPanel(BorderLayout())
    descriptionArea = JTextArea(description).apply {
      isEditable = false
      lineWrap = true
      wrapStyleWord = true
      border = JBUI.Borders.empty(5)
    }
    val descScrollPane = JBScrollPane(descriptionArea, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER)

    add(plotContainerPanel, BorderLayout.CENTER)
    add(descScrollPane, BorderLayout.SOUTH)

    // The connection is tied to parentDisposable, so the listener is removed when that parent is
    // disposed.
    messageBusConnection = ApplicationManager.getApplication().messageBus.connect(parentDisposable).apply {
      subscribe(LafManagerListener.TOPIC, LafManagerListener {
        // The panel is cleared first, so if recreatePlot yields nothing because there is no data,
        // it stays empty instead of showing a plot in the old theme.
        plotContainerPanel.removeAll()
        recreatePlot()
        plotContainerPanel.revalidate()
        plotContainerPanel.repaint()
      })
    }
  }

  fun recreatePlot() {
    // When createLetsPlotComponent returns null, the component already shown stays in place.
    createLetsPlotComponent(specificationMap, data)?.let { setPlotComponent(it) }
  }

  fun setDescription(description: String) {
    this.description = description
    descriptionArea.text = description
  }

  fun setData(data: List<Any>) {
    // Only stores the rows; recreatePlot must be called to show them.
    this.data = data
  }

  /**
   * The getter builds a fresh map. For example, spec {mark: bar}, rows [{a: 1}] and description
   * "x" give {mark: bar, data: {values: [{a: 1}]}, description: "x"}.
   */
  var specification: Map<String, Any>
    get() = withData(specificationMap, data).also { it["description"] = description }
    set(value) {
      // The setter copies the entries into the existing map, so later changes to the argument do
      // not reach this viewer.
      specificationMap.clear()
      specificationMap.putAll(value)
    }

  fun setJsonSpecification(jsonContent: String, data: DataFrame?, selectedCell: JupyterCell? = null) {
    try {
      val dataspecs = if (data != null) {
        // A null data frame, or a conversion that returns null, leaves the rows empty.
        LetsPlotGridModelUtil.toVegaLiteDataValues(data).orEmpty()
      }
      else {
        emptyList()
      }
      this.data = dataspecs

      val contentParsed = Json.parseToJsonElement(jsonContent) as JsonObject
      val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)

      setDescription(contentAsMap["description"] as? String ?: "No description")
      // getValue throws if the "specification" key is absent, and a non-object root fails the cast
      // above; both errors go to handleJsonParsingError.
      this@LetsPlotEDAViewer.specification = contentAsMap.getValue("specification") as MutableMap<String, Any>

      // A null cell leaves any cell stored earlier in place.
      if (selectedCell != null) {
        putUserData(SELECTED_CELL_KEY, selectedCell)
      }

      recreatePlot()
    } catch (e: Exception) {
      handleJsonParsingError(e, jsonContent)
    }
  }

  private fun handleJsonParsingError(exception: Exception, jsonContent: String) {
    // Only serialization errors replace the spec, storing the raw JSON under "parsingFailure"; any
    // other exception keeps the previous spec.
    if (exception is SerializationException) {
      this@LetsPlotEDAViewer.specification = mapOf("parsingFailure" to jsonContent)
    }

    val errorMessage = exception.message.orEmpty()
    val errorMessageTextArea = JTextArea(JupyterCustomCellsBundle.message("error.parsing.specification.0", errorMessage)).apply {
      isEditable = false
      foreground = JBColor.RED
    }
    // The error text area takes the place of the plot inside the plot container panel.
    setPlotComponent(errorMessageTextArea)
  }

  /**
   * Accepts a plain Vega-Lite document. The rows come from data.values, and the spec is either the
   * nested "specification" object or a subset of top-level fields; data is left out of that subset
   * because it is kept separately.
   */
  fun setJsonStringSpecification(jsonContent: String) {
    try {
      val contentParsed = PlotSpecsUtil.parseJsonString(jsonContent)
      val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)

      // A missing "data" or "values" field, or one of the wrong type, gives empty rows.
      val dataspecs = (contentAsMap["data"] as? Map<*, *>)?.get("values") as? List<Any> ?: emptyList()
      this@LetsPlotEDAViewer.data = dataspecs
      setDescription(contentAsMap["description"] as? String ?: "No description")

      // Fallback specification made of the plot-related fields only
      val specificationBuilder = buildJsonObject {
        contentParsed["\$schema"]?.let { put("\$schema", it) }
        contentParsed["mark"]?.let { put("mark", it) }
        contentParsed["encoding"]?.let { put("encoding", it) }
        contentParsed["title"]?.let { put("title", it) }
      }

      // Wraps the built object and unwraps it again so that it goes through the same converter as
      // the rest of the content.
      val specificationBuilderMap =
        PlotSpecsUtil.convertJsonObject(buildJsonObject { put("specification", specificationBuilder) })["specification"] as MutableMap<String, Any>

      val jsonValue = if (contentAsMap.containsKey("specification"))
        contentAsMap["specification"] as MutableMap<String, Any>
      else
        specificationBuilderMap

      this@LetsPlotEDAViewer.specification = jsonValue
      recreatePlot()
    } catch (e: Exception) {
      handleJsonParsingError(e, jsonContent)
    }
  }

  private fun createLetsPlotComponent(vegaSpec: Map<String, Any>, data: List<Any>): JComponent? {
    // Returns null when neither the spec nor the rows carry data, so no empty chart is built.
    if (!vegaSpec.containsKey("data") && data.isEmpty()) {
      return null
    }
    // Order matters: the rows are merged before the Vega-Lite to Lets-Plot conversion, and the
    // flavor is set after processing, just before the Batik component is built.
    val letsPlotSpec = VegaLiteConverter.toLetsPlotSpec(withData(vegaSpec, data))
    val processedSpec = MonolithicCommon.processRawSpecs(letsPlotSpec, false)
    processedSpec.updateThemeFlavor()

    val chartPage = ChartPage.ChartPlotComponentProviderBatik(processedSpec)
    val component = letsPlotComponent(chartPage)
    return component
  }

  /**
   * If spec doesn't have theme property or flavor property, update it to match current UI theme.
   */
  private fun MutableMap<String, Any>.updateThemeFlavor() {
    // A theme value that is not a map is replaced by a new map, and an existing flavor is kept.
    // For example, in a dark theme {name: minimal} becomes {name: minimal, flavor: darcula}.
    compute("theme") { _, theme ->
      ((theme as? Map<String, Any>)?.toMutableMap() ?: LinkedHashMap()).apply {
        putIfAbsent("flavor", letsPlotFlavor(isDark = StartupUiUtil.isDarkTheme))
      }
    }
  }

  private fun letsPlotFlavor(isDark: Boolean): String {
    return if (isDark) "darcula" else "high_contrast_light"
  }

  fun setPlotComponent(plotComponent: JComponent?) {
    // Passing null just empties the container.
    plotContainerPanel.removeAll()
    plotComponent?.let { plotContainerPanel.add(it, BorderLayout.CENTER) }
    plotContainerPanel.revalidate()
    plotContainerPanel.repaint()
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink[AI_LETS_PLOT_KEY] = this
  }

  companion object {
    /**
     * Overwrites any existing data block with the frame's rows and returns pretty-printed JSON.
     * Any failure, including a non-object root, is rethrown as IllegalArgumentException with the
     * cause attached.
     */
    fun replaceJsonDataWithDataFrame(jsonString: String, dataFrame: DataFrame): String {
      return try {
        val contentParsed = parseJsonString(jsonString)
        val contentAsMap = PlotSpecsUtil.convertJsonObject(contentParsed)
        val defaultData = LetsPlotGridModelUtil.toVegaLiteDataValues(dataFrame)
        contentAsMap["data"] = mapOf("values" to defaultData)
        val jsonElement = PlotSpecsUtil.dumpToJson(contentAsMap)
        PlotSpecsUtil.prettyPrint.encodeToString(JsonElement.serializer(), jsonElement)
      } catch (e: Exception) {
        throw IllegalArgumentException("Failed to replace data in JSON: ${e.message}", e)
      }
    }
  }
}

@JvmField
val AI_LETS_PLOT_KEY: DataKey<LetsPlotEDAViewer> = DataKey.create("LetsPlotEDAViewer")

@JvmField
val SELECTED_CELL_KEY: Key<JupyterCell> = Key.create("LetsPlotEDAViewer.SelectedCell")

fun copySpecToClipboard(spec: Map<String, Any>) {
  val strSpec = PlotSpecsUtil.dumpAsJsonString(spec)
  CopyPasteManager.copyTextToClipboard(strSpec)
}

/**
 * Makes a shallow copy. An existing non-null "data" entry wins over the rows, and empty rows add
 * nothing.
 */
private fun withData(spec: Map<String, Any>, data: List<Any>): HashMap<String, Any> {
  return HashMap(spec).apply {
    if (data.isNotEmpty() && get("data") == null) {
      put("data", mapOf("values" to data))
    }
  }
}

private fun parseJsonString(jsonContent: String): JsonObject {
  // Throws ClassCastException when the JSON root is not an object.
  return Json.parseToJsonElement(jsonContent) as JsonObject
}
