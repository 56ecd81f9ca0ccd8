// Stand-in for the host IDE's API of package com.intellij.ui.dsl.builder (bindings to observable properties and
// check boxes, enabled-if), written from this project's calls.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.text.JTextComponent

enum class AlignX { LEFT, CENTER, RIGHT, FILL }

/** A condition on a component that tells its listeners when it changes. */
class ComponentPredicate(private val value: () -> Boolean, private val subscribe: (() -> Unit) -> Unit) {
  operator fun invoke(): Boolean = value()
  fun addListener(listener: (Boolean) -> Unit) = subscribe { listener(value()) }
}

internal const val APPLY_IF_ENABLED = "applyIfEnabled"

private fun JComponent.skipsApply() = getClientProperty(APPLY_IF_ENABLED) == true && !isEnabled

val Cell<JCheckBox>.selected: ComponentPredicate
  get() = ComponentPredicate({ component.isSelected }) { listener -> component.addItemListener { listener() } }

fun <T : JComponent> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> = apply {
  val field: JTextComponent = (component as? TextFieldWithBrowseButton)?.textField ?: component as JTextComponent
  field.text = property.get()
  // The property is written only on apply and read only on reset, whereas IntelliJ's bindText
  // keeps field and property in step as either changes.
  root?.bindings?.add(Binding(isModified = { field.text != property.get() }, apply = { if (!component.skipsApply()) property.set(field.text) },
                              reset = { field.text = property.get() }))
}

fun <T : JCheckBox> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = apply {
  component.isSelected = getter()
  root?.bindings?.add(Binding(isModified = { component.isSelected != getter() }, apply = { if (!component.skipsApply()) setter(component.isSelected) },
                              reset = { component.isSelected = getter() }))
}
