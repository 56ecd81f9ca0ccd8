// Stand-in for the host IDE's API of package com.intellij.openapi.observable.util, written from this project's calls.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel

/** The label shows the property's text. */
fun <C : JLabel> C.bind(property: ObservableProperty<String>): C = apply {
  text = property.get()
  property.afterChange { text = it }
}

/** The button's selection and the property follow each other. */
fun <C : AbstractButton> C.bind(property: ObservableMutableProperty<Boolean>): C = apply {
  isSelected = property.get()
  property.afterChange { if (isSelected != it) isSelected = it }
  addItemListener { property.set(isSelected) }
}

fun <C : JComponent> C.bindVisible(property: ObservableProperty<Boolean>): C = apply {
  isVisible = property.get()
  property.afterChange { isVisible = it }
}

fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> = object : ObservableProperty<Boolean> {
  override fun get() = !this@not.get()
  override fun afterChange(listener: (Boolean) -> Unit) = this@not.afterChange { listener(!it) }
}
