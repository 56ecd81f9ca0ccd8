// Stand-in for the host IDE's API of package com.intellij.ui, written from this project's calls.
package com.intellij.ui

import com.intellij.openapi.ui.ComboBox
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** One callback for every change of a document. */
abstract class DocumentAdapter : DocumentListener {
  protected abstract fun textChanged(e: DocumentEvent)
  override fun insertUpdate(e: DocumentEvent) = textChanged(e)
  override fun removeUpdate(e: DocumentEvent) = textChanged(e)
  override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}

/** A combo box whose items can be chosen together; it shows the chosen items joined by commas. */
class MultiSelectComboBox<E> : ComboBox<String>(arrayOf()) {
  var items: List<E> = emptyList()
  var selectedItems: Collection<E> = emptyList()
    set(value) {
      field = value.filter { it in items }
      removeAllItems()
      addItem(field.joinToString(", "))
      fireActionEvent()
    }
}
