// Stand-in for the host IDE's API of package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat, written from this project's calls.
package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.plugins.notebooks.psi.core.api.psi.NotebookCellType

/** A cell type, known by its name; plug-ins add types (SQL, visualization, ...) through cell type providers. */
data class JupyterCellType(val name: String) : NotebookCellType {
  /** The .ipynb "cell_type" of the three standard types; other types are saved as code cells (see JupyterCell). */
  val jsonName: String get() = name.lowercase()

  override fun toString() = name

  companion object {
    @JvmField val CODE = JupyterCellType("CODE")
    @JvmField val MARKDOWN = JupyterCellType("MARKDOWN")
    @JvmField val RAW = JupyterCellType("RAW")
    @JvmField val SQL = JupyterCellType("SQL")
    @JvmField val DATA_INPUT = JupyterCellType("DATA_INPUT")
    @JvmField val CHECKBOX = JupyterCellType("CHECKBOX")
    @JvmField val DROPDOWN = JupyterCellType("DROPDOWN")
    @JvmField val NUMBER_FIELD = JupyterCellType("NUMBER_FIELD")
    @JvmField val TEXT_FIELD = JupyterCellType("TEXT_FIELD")
    val standard = listOf(CODE, MARKDOWN, RAW)

    fun fromJson(name: String?): JupyterCellType = standard.firstOrNull { it.jsonName == name } ?: RAW
  }
}

/** Describes a cell type: its header word in the editor text ("#%% sql") and its language. */
interface JupyterCellTypeProvider {
  val jupyterCellType: JupyterCellType
  val cellHeader: String
  val presentationText: String get() = jupyterCellType.name
  fun getLanguage(default: Language): Language = default
  fun isConvertActionSupported(): Boolean = true

  companion object {
    val EP_NAME = ExtensionPointName<JupyterCellTypeProvider>("com.intellij.jupyter.cellTypeProvider")

    private class Standard(override val jupyterCellType: JupyterCellType, override val cellHeader: String) : JupyterCellTypeProvider

    /** The host's types: code, markdown, raw and its data-input cells. */
    private val standard = listOf(Standard(JupyterCellType.CODE, ""), Standard(JupyterCellType.MARKDOWN, "markdown"),
                                  Standard(JupyterCellType.RAW, "raw"), Standard(JupyterCellType.DATA_INPUT, "data_input"))

    fun all(): List<JupyterCellTypeProvider> = standard + EP_NAME.getExtensionList()

    fun providerByType(type: JupyterCellType): JupyterCellTypeProvider =
      all().firstOrNull { it.jupyterCellType == type } ?: Standard(type, type.jsonName)

    /** The provider of a header line's word ("" for "#%%"); an unknown word is a code cell's. */
    fun providerByHeader(header: String): JupyterCellTypeProvider = all().firstOrNull { it.cellHeader == header } ?: standard[0]
  }
}
