// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization, written from this project's calls:
// cell inputs, the editor's cells and their selection.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import java.util.WeakHashMap

/** Makes the input component of the cells it supports, in place of the code editor. */
interface EditorCellInputFactory {
  fun createComponent(cell: EditorCell): EditorCellViewComponent
  fun supports(cell: EditorCell): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<EditorCellInputFactory>("com.intellij.notebooks.editorCellInputFactory")
  }
}

/**
 * The editor's cells, one for each interval, made when the editor shows them; a cell whose notebook cell is gone is
 * disposed, a new notebook cell gets a new one. Each cell's input is made once, by the first input factory that supports it.
 */
class NotebookCellInlayManager private constructor(val editor: EditorImpl) {
  private var known: List<EditorCell> = emptyList()
  private val inputs = WeakHashMap<EditorCell, EditorCellViewComponent?>()

  val cells: List<EditorCell>
    @Synchronized get() {
      val (alive, gone) = known.partition { it.intervalOrNull != null }
      gone.forEach { Disposer.dispose(it) }
      val byOrdinal = alive.associateBy { it.interval.ordinal }
      known = NotebookCellLines.get(editor).intervals.map { byOrdinal[it.ordinal] ?: EditorCell(editor, NotebookIntervalPointerFactory.get(editor).create(it)) }
      return known
    }

  fun input(cell: EditorCell): EditorCellViewComponent? =
    inputs.getOrPut(cell) { EditorCellInputFactory.EP_NAME.getExtensionList().firstOrNull { it.supports(cell) }?.createComponent(cell) }

  fun getCell(index: Int): EditorCell? = cells.getOrNull(index)

  companion object {
    private val managers = WeakHashMap<Editor, NotebookCellInlayManager>()

    fun get(editor: Editor): NotebookCellInlayManager? = (editor as? EditorImpl)?.let { synchronized(managers) { managers.getOrPut(it) { NotebookCellInlayManager(it) } } }

    /** The shown cell at the interval of [pointer] in an editor of [document], if an editor shows it. */
    fun shownCell(document: Document, pointer: NotebookIntervalPointer): EditorCell? {
      val manager = synchronized(managers) { managers.entries.firstOrNull { it.key.document === document }?.value } ?: return null
      return pointer.get()?.let { interval -> manager.cells.getOrNull(interval.ordinal) }
    }
  }
}

/** The selected cells of an editor. */
class NotebookCellSelectionModel {
  var selectedCells: List<NotebookCellLines.Interval> = emptyList()
    private set
  val primarySelectedCell: NotebookCellLines.Interval? get() = selectedCells.lastOrNull()

  fun selectSingleCell(interval: NotebookCellLines.Interval) {
    selectedCells = listOf(interval)
  }

  /** Keeps only the primary selected cell. */
  fun removeSecondarySelections() {
    selectedCells = listOfNotNull(primarySelectedCell)
  }
}

private val selectionModels = WeakHashMap<Editor, NotebookCellSelectionModel>()

val Editor.cellSelectionModel: NotebookCellSelectionModel?
  get() = synchronized(selectionModels) { selectionModels.getOrPut(this) { NotebookCellSelectionModel() } }
