package com.intellij.dataspell.jupyter.customCells.variables.ui

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Container
import java.awt.FocusTraversalPolicy
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Shows a popup containing one or more text fields. Each text field is defined
 * by a pair of its accompanying label text and default text.
 *
 * @param fieldDescriptors list of Pair<LabelText, DefaultText>
 * @param onFieldsChosen   callback receiving a List<String> of the text field contents
 * @param anchorComponent  optional component to anchor the popup
 * @param anchorPoint      optional location for the popup
 */
fun showDynamicTextFieldsPopup(
  fieldDescriptors: List<Pair<String, String?>>,
  onFieldsChosen: (List<String>) -> Unit,
  anchorComponent: Component? = null,
  anchorPoint: Point? = null
) {
  val textFields = mutableListOf<JBTextField>()
  // lateinit is needed because the Enter action captures the popup before it is built; Enter
  // cannot fire before the popup is shown, so the variable is always set by then.
  lateinit var popup: JBPopup

  val panel = panel {
    fieldDescriptors.forEachIndexed { index, (labelText, defaultText) ->
      row {
        label(labelText)
      }
      row {
        val textField = JBTextField(defaultText ?: "", TEXT_FIELD_COLUMNS).apply {
          // The field is added while the panel is still being built, so its position in textFields
          // matches its descriptor index, which the Enter action and the focus policy depend on.
          textFields += this
          defaultText?.let { selectAll() }

          // Invoke callback on every change
          document.addDocumentListener(object : DocumentListener {
            // Each edit reports every field's current text in descriptor order, not just the
            // edited field, so the caller can replace its whole state on each change.
            override fun insertUpdate(e: DocumentEvent?) = onFieldsChosen(textFields.map { it.text })
            override fun removeUpdate(e: DocumentEvent?) = onFieldsChosen(textFields.map { it.text })
            override fun changedUpdate(e: DocumentEvent?) = onFieldsChosen(textFields.map { it.text })
          })

          // Handle Enter key navigation/closing
          getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction$index")
          actionMap.put("enterAction$index", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
              if (index < textFields.size - 1) {
                textFields[index + 1].requestFocusInWindow()
              } else {
                onFieldsChosen(textFields.map { it.text })
                // The last field's Enter reports the final values and closes the popup, so the
                // caller receives the same list the document listeners last sent.
                popup.closeOk(null)
              }
            }
          })
        }
        cell(textField)
      }
    }
  }.apply {
    border = JBUI.Borders.empty(4, 10)
    isFocusCycleRoot = true
    // Custom focus policy so TAB cycles only through our text fields
    focusTraversalPolicy = object : FocusTraversalPolicy() {
      override fun getComponentAfter(aContainer: Container, aComponent: Component): Component? {
        val index = textFields.indexOf(aComponent)
        // A component that is not one of the text fields, or the last field, wraps to the first.
        // With three fields, the field after index 2 is index 0.
        return if (index != -1 && index != textFields.size - 1) textFields[index + 1] else textFields.first()
      }

      override fun getComponentBefore(aContainer: Container, aComponent: Component): Component? {
        val index = textFields.indexOf(aComponent)
        // Index -1 (not a field) and index 0 both wrap to the last field.
        return if (index <= 0) textFields.last() else textFields[index - 1]
      }

      // first() and last() throw on an empty descriptor list, so these methods expect at least one
      // field.
      override fun getFirstComponent(aContainer: Container): Component? = textFields.first()
      override fun getLastComponent(aContainer: Container): Component? = textFields.last()
      override fun getDefaultComponent(aContainer: Container): Component? = textFields.first()
    }
  }

  // Build and display popup
  popup = JBPopupFactory.getInstance()
    .createComponentPopupBuilder(panel, textFields.firstOrNull())
    .setRequestFocus(true)
    .setResizable(true)
    .setMovable(true)
    .setCancelOnClickOutside(true)
    .createPopup()

  // Screen coordinates are used only when both anchors are given; with only one, the popup is
  // centred on the focused window.
  if (anchorComponent != null && anchorPoint != null) {
    popup.showInScreenCoordinates(anchorComponent, anchorPoint)
  } else {
    popup.showInFocusCenter()
  }

  // Delay focus request until after the popup is shown
  SwingUtilities.invokeLater {
    val first = textFields.firstOrNull()
    if (first != null) {
      IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown {
        IdeFocusManager.getGlobalInstance().requestFocus(first, true)
      }
    }
  }
}

/**
 * Displays a popup that lets you configure a dropdown cell
 * (variable name + comma-separated values) and a checkbox for multiple selection.
 *
 * Whenever any field changes (including the checkbox), `onConfigChanged(variableName, values, isMulti)`
 * is invoked.
 */
fun showDropdownConfigurationPopup(
  variableNameDefault: String? = null,
  optionsDefault: String? = null,
  multiSelectionDefault: Boolean,
  onConfigChanged: (variableName: String, options: List<String>, isMulti: Boolean) -> Unit,
  onClose: () -> Unit = {},
  anchorComponent: Component? = null,
  anchorPoint: Point? = null
) {
  val variableNameField = JBTextField(variableNameDefault ?: "", TEXT_FIELD_COLUMNS).apply {
    if (variableNameDefault != null) selectAll()
  }
  val optionsField = JBTextField(optionsDefault ?: "", TEXT_FIELD_COLUMNS).apply {
    if (optionsDefault != null) selectAll()
  }

  val multiSelectionCheckBox = JBCheckBox(VariablesJupyterCellsBundle.message("checkbox.allow.multiple.selection.text"), multiSelectionDefault)

  // lateinit works because the listeners that read popup only run after it is assigned below.
  lateinit var popup: JBPopup

  // Helper to fire callback whenever anything changes
  fun notifyChange() {
    val variableName = variableNameField.text
    val rawOptions = optionsField.text
    // Empty and blank entries are dropped, so "a, ,b," gives ["a", "b"], and an empty field gives
    // an empty list.
    val optionsList = rawOptions.split(",")
      .map { it.trim() }
      .filter { it.isNotEmpty() }
    val isMulti = multiSelectionCheckBox.isSelected

    onConfigChanged(variableName, optionsList, isMulti)
  }

  // Attach document listeners to both text fields
  val docListener = object : DocumentListener {
    override fun insertUpdate(e: DocumentEvent?) = notifyChange()
    override fun removeUpdate(e: DocumentEvent?) = notifyChange()
    override fun changedUpdate(e: DocumentEvent?) = notifyChange()
  }
  variableNameField.document.addDocumentListener(docListener)
  optionsField.document.addDocumentListener(docListener)

  // Attach a listener to the multiSelectionCheckBox
  multiSelectionCheckBox.addItemListener {
    notifyChange()
  }

  // Enter moves from the variable name to the options field, and closes the popup from there
  variableNameField.addActionListener {
    optionsField.requestFocusInWindow()
  }
  optionsField.addActionListener {
    // Close popup, invoke onClose callback
    popup.closeOk(null)
    onClose()
  }

  // Custom focus policy to allow TAB cycling through our two text fields only
  val customTraversalPolicy = object : FocusTraversalPolicy() {
    override fun getComponentAfter(aContainer: Container, aComponent: Component): Component? {
      // With only two fields, the next and previous field are the same: the other one.
      return if (aComponent == variableNameField) optionsField else variableNameField
    }
    override fun getComponentBefore(aContainer: Container, aComponent: Component): Component? {
      return if (aComponent == variableNameField) optionsField else variableNameField
    }
    override fun getFirstComponent(aContainer: Container): Component? = variableNameField
    override fun getLastComponent(aContainer: Container): Component? = optionsField
    override fun getDefaultComponent(aContainer: Container): Component? = variableNameField
  }

  // Build with DSL (UI DSL v2)
  val panel = panel {
    row {
      label(VariablesJupyterCellsBundle.message("dropdown.variable.name.text"))
    }
    row {
      cell(variableNameField)
    }
    row {
      label(VariablesJupyterCellsBundle.message("dropdown.variable.values.text"))
    }
    row {
      cell(optionsField)
    }
    row {
      comment(VariablesJupyterCellsBundle.message("dropdown.values.separated.comma.text"))
    }
    row {
      cell(multiSelectionCheckBox)
    }
  }.apply {
    border = JBUI.Borders.empty(4, 10)
    isFocusCycleRoot = true
    focusTraversalPolicy = customTraversalPolicy
  }

  // Intercept Enter at panel level if neither text field has focus, then close & fire onClose
  panel.registerKeyboardAction(
    {
      // A focused text field handles Enter through its own action listener, so this path acts only
      // when focus is elsewhere, such as on the checkbox; otherwise Enter could close the popup
      // twice.
      if (!variableNameField.hasFocus() && !optionsField.hasFocus()) {
        popup.closeOk(null)
        onClose()
      }
    },
    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
  )

  // Build and display the popup
  popup = JBPopupFactory.getInstance()
    .createComponentPopupBuilder(panel, variableNameField)
    .setRequestFocus(true)
    .setResizable(true)
    .setMovable(true)
    .setCancelOnClickOutside(true)
    .createPopup()

  if (anchorComponent != null && anchorPoint != null) {
    popup.showInScreenCoordinates(anchorComponent, anchorPoint)
  } else {
    popup.showInFocusCenter()
  }

  // Ensure initial focus after popup is visible
  SwingUtilities.invokeLater {
    IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown {
      IdeFocusManager.getGlobalInstance().requestFocus(variableNameField, true)
    }
  }

  // Fire once immediately so that the cell’s arguments are initialized
  notifyChange()
}

/**
 * Width in columns shared by every text field in both popups.
 */
const val TEXT_FIELD_COLUMNS = 20
