// Stand-in for the host IDE's API of package com.intellij.ui.dsl.builder (cell alignment and gaps), written from this project's calls.
package com.intellij.ui.dsl.builder

import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import javax.swing.BorderFactory
import javax.swing.JComponent

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

fun <T : JComponent> Cell<T>.align(align: AlignX): Cell<T> = apply { component.alignmentX = if (align == AlignX.RIGHT) 1f else 0f }

fun <T : JComponent> Cell<T>.customize(gaps: UnscaledGaps): Cell<T> = apply {
  component.border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(gaps.top, gaps.left, gaps.bottom, gaps.right), component.border)
}

fun <T : JComponent> Cell<T>.applyToComponent(init: T.() -> Unit): Cell<T> = apply { component.init() }
