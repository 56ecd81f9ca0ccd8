// Stand-in for the host IDE's API of package com.intellij.ui.dsl.builder, written from this project's calls.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.bindVisible
import com.intellij.openapi.ui.DialogPanel
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextField
import com.intellij.ui.components.JBCheckBox

interface MutableProperty<T> {
  fun get(): T
  fun set(value: T)
}

/** What a page binds: read on reset, written on apply. */
class Binding(val isModified: () -> Boolean, val apply: () -> Unit, val reset: () -> Unit)

enum class RightGap { SMALL, COLUMNS }

class Cell<out T : JComponent>(val component: T, internal val root: DialogPanel? = null) {
  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  /**
   * CENTER and FILL act as LEFT in this stub, whereas IntelliJ's DSL centres or stretches the
   * component.
   */
  fun align(align: AlignX): Cell<T> = apply { component.alignmentX = if (align == AlignX.RIGHT) 1f else 0f }

  fun customize(gaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Cell<T> = apply {
    component.border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(gaps.top, gaps.left, gaps.bottom, gaps.right), component.border)
  }

  /**
   * The gap is ignored in this stub, whereas IntelliJ's DSL sets the space to the right of the
   * cell.
   */
  fun gap(rightGap: RightGap): Cell<T> = this

  /**
   * This does nothing in this stub, whereas IntelliJ's DSL gives this column the row's spare
   * width.
   */
  fun resizableColumn(): Cell<T> = this

  fun visibleIf(predicate: ObservableProperty<Boolean>): Cell<T> = apply { component.bindVisible(predicate) }

  /** A comment line after the component in its row. */
  fun comment(text: String): Cell<T> = apply { component.parent?.add(JLabel(text)) }

  fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }

  /** The cell's binding writes its value only while the component is enabled. */
  fun applyIfEnabled(): Cell<T> = apply { component.putClientProperty(APPLY_IF_ENABLED, true) }
}

fun Cell<JEditorPane>.text(text: String): Cell<JEditorPane> = apply { component.text = text }

class ButtonsGroup internal constructor(internal val panel: Panel) {
  internal val group = ButtonGroup()
  internal val buttons = mutableListOf<Pair<JRadioButton, Any?>>()
}

fun <T> ButtonsGroup.bind(prop: MutableProperty<T>): ButtonsGroup {
  fun selected(): Any? = buttons.firstOrNull { it.first.isSelected }?.second
  panel.root.bindings.add(Binding(
    isModified = { selected() != prop.get() },
    apply = { @Suppress("UNCHECKED_CAST") (selected() as T?)?.let { prop.set(it) } },
    reset = { buttons.firstOrNull { it.second == prop.get() }?.first?.isSelected = true },
  ))
  return this
}

class Row internal constructor(private val panel: Panel, label: String?) {
  val component = JPanel(FlowLayout(FlowLayout.LEFT))

  init {
    if (label != null) component.add(JLabel(label))
  }

  fun <T : JComponent> cell(c: T): Cell<T> = Cell(c, panel.root).also { component.add(c) }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun radioButton(text: String, value: Any? = null): Cell<JRadioButton> {
    val group = panel.buttonsGroup ?: throw IllegalStateException("radioButton outside buttonsGroup")
    val button = JRadioButton(text)
    group.group.add(button)
    group.buttons.add(button to value)
    return cell(button)
  }

  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  fun textField(): Cell<JTextField> = cell(JTextField(30))

  fun <T> comboBox(model: ComboBoxModel<T>): Cell<JComboBox<T>> = cell(JComboBox(model))

  fun comment(text: String): Cell<JEditorPane> = cell(JEditorPane("text/html", text).apply { isEditable = false; isOpaque = false })

  fun text(text: String): Cell<JEditorPane> = comment(text)

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  /** A link: a borderless button that runs the action when clicked. */
  fun link(text: String, action: (java.awt.event.ActionEvent) -> Unit): Cell<javax.swing.JButton> =
    cell(javax.swing.JButton(text).apply { isBorderPainted = false; isContentAreaFilled = false; addActionListener(action) })

  fun rowComment(text: String): Row = apply { comment(text) }

  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }
}

open class Panel internal constructor(internal val root: DialogPanel, val component: JPanel) {
  internal var buttonsGroup: ButtonsGroup? = null

  init {
    component.layout = BoxLayout(component, BoxLayout.Y_AXIS)
  }

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(this, label)
    component.add(row.component)
    row.init()
    return row
  }

  fun buttonsGroup(init: Panel.() -> Unit): ButtonsGroup {
    val group = ButtonsGroup(this)
    buttonsGroup = group
    try { init() } finally { buttonsGroup = null }
    return group
  }

  fun group(title: String, init: Panel.() -> Unit): Row {
    val row = Row(this, null)
    val inner = JPanel().apply { border = BorderFactory.createTitledBorder(title) }
    Panel(root, inner).init()
    row.component.add(inner)
    component.add(row.component)
    return row
  }
}

fun panel(init: Panel.() -> Unit): DialogPanel {
  val root = DialogPanel()
  Panel(root, root).init()
  return root
}
