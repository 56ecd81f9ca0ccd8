package com.intellij.dataspell.charteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.intellij.dataspell.charteditor.widgets.CollapsibleGroup
import org.jetbrains.jewel.ui.component.ListComboBox
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.styling.SimpleListItemStyle

/** The list item style of the editor's combo boxes. */
@Composable
fun DsListItemStyle(): SimpleListItemStyle = SimpleListItemStyle()

/** A combo box of items; the chosen index is kept in [selectedIndexState] and reported. */
@Composable
fun DSListComboBox(
  items: List<ItemData>,
  selectedIndexState: MutableIntState,
  modifier: Modifier = Modifier,
  showIcons: Boolean = false,
  onSelectedItemChange: (Int) -> Unit,
) {
  // Only the item names reach the combo box.
  ListComboBox(items.map { it.name }, selectedIndexState.value, { index ->
    selectedIndexState.value = index
    // The state is set before the callback, so the callback sees the new index.
    onSelectedItemChange(index)
  }, modifier)
}

/** A label over a combo box of texts, with an optional tooltip. */
@Composable
fun comboBoxWithLabel(label: String, items: List<String>, selectedIndex: Int, onSelected: (Int) -> Unit, tooltip: String? = null) {
  val content: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(label)
      ListComboBox(items, selectedIndex, onSelected)
    }
  }
  // The same content is shown with or without the tooltip.
  if (tooltip != null) Tooltip(tooltip = { Text(tooltip) }) { content() } else content()
}

/**
 * Column combo box that maps between field indices and combo positions. When allowNone is set (or a
 * [nullCaption] is given), a "None" entry (or the caption) is put first and -1 is reported for it.
 */
@Composable
fun FieldPicker(
  label: String,
  columns: List<ItemData>,
  selectedIndex: Int,
  onSelect: (Int) -> Unit,
  allowNone: Boolean = false,
  tooltip: String? = null,
  modifier: Modifier = Modifier,
  nullCaption: String? = null,
) {
  // nullCaption takes precedence over allowNone. With neither, no extra entry is added.
  val noneCaption = nullCaption ?: if (allowNone) ChartEditorBundle.message("ds.chart.none") else null
  val opts = listOfNotNull(noneCaption?.let { ItemData(it, null) }) + columns
  // With a leading "None" entry, field index n shows at combo position n + 1 and a negative index
  // shows "None"; without one, a negative selection falls back to the first column.
  val comboIndex = if (noneCaption != null) (if (selectedIndex >= 0) selectedIndex + 1 else 0) else selectedIndex.coerceAtLeast(0)
  Box(modifier = modifier) {
    // This is the reverse of comboIndex. With columns [a, b] and a None entry, the options are
    // [None, a, b]: position 0 reports -1 and position 2 reports 1.
    comboBoxWithLabel(label, opts.map { it.name }, comboIndex, { idx -> onSelect(if (noneCaption != null) idx - 1 else idx) }, tooltip)
  }
}

/** The group of an axis: its field picker (none or one field), then the axis' own options. */
@Composable
fun AxisGroup(
  axis: DSAxis,
  chartType: ChartType,
  fields: List<Int>,
  dataColumns: List<ItemData>,
  onFieldsChange: (List<Int>) -> Unit,
  additionalOptions: @Composable () -> Unit,
) {
  // Only X gets the x title; every other axis is titled as y.
  val title = ChartEditorBundle.message(if (axis == DSAxis.X) "ds.chart.axis.x" else "ds.chart.axis.y")
  CollapsibleGroup(title) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // Only the first of the fields is shown. Choosing None clears the list, and choosing a
      // column gives a one-element list.
      FieldPicker(
        label = ChartEditorBundle.message("ds.chart.field.label"),
        columns = dataColumns,
        selectedIndex = fields.firstOrNull() ?: -1,
        onSelect = { idx -> onFieldsChange(if (idx >= 0) listOf(idx) else emptyList()) },
        allowNone = true,
      )
      // The axis' own options come after the field picker.
      additionalOptions()
    }
  }
}
