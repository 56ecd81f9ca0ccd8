// Stand-in for Jewel's API of package org.jetbrains.jewel.ui.component, written from this project's calls.
// Texts and checkboxes become Swing children of the Compose panel being run; containers call their content once.
package org.jetbrains.jewel.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.jewel.bridge.ComposeSwingHost
import org.jetbrains.jewel.ui.Orientation
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel

@Composable
fun Text(text: String, modifier: Modifier = Modifier, color: Color? = null, overflow: TextOverflow = TextOverflow.Clip,
         softWrap: Boolean = true, maxLines: Int = Int.MAX_VALUE, style: TextStyle? = null) {
  ComposeSwingHost.add(JLabel(text))
}

@Composable
fun CheckboxRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  ComposeSwingHost.add(JCheckBox(text, checked).apply {
    isEnabled = enabled
    addActionListener { onCheckedChange(isSelected) }
  })
}

@Composable
fun Divider(orientation: Orientation, modifier: Modifier = Modifier) {}

@Composable
fun Tooltip(tooltip: @Composable () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) = content()

@Composable
fun VerticallyScrollableContainer(modifier: Modifier = Modifier, content: @Composable () -> Unit) = content()

class SplitLayoutState(val initialSplitFraction: Float)

/** A combo box of texts: a Swing combo box in the Compose panel being run; choosing an item reports its index. */
@Composable
fun ListComboBox(items: List<String>, selectedIndex: Int, onSelectedItemChange: (Int) -> Unit, modifier: Modifier = Modifier) {
  ComposeSwingHost.add(JComboBox(items.toTypedArray()).apply {
    if (selectedIndex in items.indices) this.selectedIndex = selectedIndex
    addActionListener { onSelectedItemChange(this.selectedIndex) }
  })
}
