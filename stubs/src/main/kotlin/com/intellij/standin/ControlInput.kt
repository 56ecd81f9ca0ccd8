// Stand-in IDE: the user's answers typed into a component's controls (popups, cell inputs), taken in order from `--input`.
package com.intellij.standin

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.MultiSelectComboBox
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JSpinner
import javax.swing.JTextField

/**
 * Asks for each visible control under [root] in order, named by the label before it, and sets the answer:
 * text fields take the text, check boxes "yes"/"no", spinners a number, combo boxes an item's text
 * (a multi-select one the items joined by ","). Returns false when the answers ran out.
 */
fun fillControls(root: Component, what: String): Boolean {
  var label = ""
  fun walk(c: Component): Boolean {
    if (!c.isVisible) return true
    when (c) {
      is JLabel -> if (c.icon == null) label = c.text.orEmpty()
      is JCheckBox -> {
        val answer = UserInput.ask("$what check box: ${c.text.orEmpty().ifEmpty { label }} [${if (c.isSelected) "yes" else "no"}]") ?: return false
        val selected = answer.lowercase() in setOf("yes", "true", "on", "x")
        if (c.isSelected != selected) c.doClick()
      }
      is JSpinner -> {
        val answer = UserInput.ask("$what number: $label [${c.value}]") ?: return false
        c.value = answer.toDouble()
      }
      is MultiSelectComboBox<*> -> {
        @Suppress("UNCHECKED_CAST") val box = c as MultiSelectComboBox<String>
        val answer = UserInput.ask("$what choose items: $label [${box.selectedItems.joinToString(",")}]", box.items) ?: return false
        box.selectedItems = answer.split(",").map { it.trim() }.filter { it.isNotEmpty() }
      }
      is JComboBox<*> -> {
        val items = (0 until c.itemCount).map { c.getItemAt(it).toString() }
        val answer = UserInput.ask("$what choose: $label [${c.selectedItem}]", items) ?: return false
        c.selectedIndex = items.indexOf(answer).also { require(it >= 0) { "no item '$answer'" } }
      }
      is JTextField -> {
        val answer = UserInput.ask("$what field: $label [${c.text}]") ?: return false
        c.text = answer
      }
      is Container -> for (child in c.components) if (!walk(child)) return false
    }
    return true
  }
  return walk(root)
}

/** `open --cell N --input ...`: the answers set the values of cell N's input controls in the notebook view, then its work is waited for. */
fun StandInIde.fillCellInput(view: Container) {
  val cell = options.cell ?: return
  if (UserInput.answers.isEmpty()) return
  fillControls(view.getComponent(cell), "cell $cell")
  ApplicationManager.getApplication().waitForBackgroundWork()
}

/** The editor shows its cells: each cell's input is made (once), as after an action changed the cells. */
fun showCellInputs(editor: NotebookEditor) {
  val manager = NotebookCellInlayManager.get(editor.editor) ?: return
  manager.cells.forEach { manager.input(it) }
}
