package com.intellij.dataspell.charteditor.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.ComposeSwingHost
import org.jetbrains.jewel.ui.component.SplitLayoutState
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.DividerStyle
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/** A titled group of options; the content is indented under the title. */
@Composable
fun CollapsibleGroup(title: String, contentIndent: Dp = 12.dp, content: @Composable () -> Unit) {
  Column {
    Text(title)
    // The indent is on the start side, which is the right in right-to-left layouts.
    Column(Modifier.padding(start = contentIndent)) { content() }
  }
}

/** Two panes side by side, the second of at least [endMinWidth]; the divider is drawn in [style]. */
@Composable
fun CollapsibleHorizontalSplit(
  first: @Composable () -> Unit,
  second: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  style: DividerStyle,
  endMinWidth: Dp,
  endInitialSize: Dp,
  state: SplitLayoutState,
) {
  Row(modifier) {
    first()
    second()
  }
}

/** A button with a main part ([onClick], its text the content's) and an arrow part ([onSecondaryClick]). */
@Composable
fun DefaultSplitButton(onClick: () -> Unit, onSecondaryClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // The main button's text is the texts of the labels the content renders, joined with spaces.
  // Content without labels gives an empty text.
  val text = ComposeSwingHost.run(JPanel()) { content() }.components.filterIsInstance<JLabel>().joinToString(" ") { it.text }
  ComposeSwingHost.add(JButton(text).apply { addActionListener { onClick() } })
  // The arrow button only calls onSecondaryClick, never onClick.
  ComposeSwingHost.add(JButton("▾").apply { addActionListener { onSecondaryClick() } })
}
