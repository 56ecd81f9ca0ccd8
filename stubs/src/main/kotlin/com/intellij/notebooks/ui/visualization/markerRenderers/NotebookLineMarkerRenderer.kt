// Stand-in for the host IDE's API of package com.intellij.notebooks.ui.visualization.markerRenderers, written from this project's calls.
package com.intellij.notebooks.ui.visualization.markerRenderers

import com.intellij.openapi.editor.markup.RangeHighlighter

/** Paints a cell's gutter. */
open class NotebookLineMarkerRenderer(val inlayId: Long? = null)

/** The gutter beside a cell toolbar inlay. */
class NotebookCellToolbarGutterLineMarkerRenderer(val highlighter: RangeHighlighter, inlayId: Long) : NotebookLineMarkerRenderer(inlayId)
