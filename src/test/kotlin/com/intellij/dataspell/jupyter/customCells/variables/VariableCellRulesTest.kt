/*
 * Checks the four variable cell providers: checkbox, dropdown, number and text. It covers the
 * Python code each provider generates from its metadata, the JSON stored on a cell and read back,
 * and how settings popups turn user answers into metadata. Cells are built straight from JSON with
 * no IDE running. Popup answers are queued in UserInput.answers before the popup is shown and are
 * used in the order the popup asks.
 */
package com.intellij.dataspell.jupyter.customCells.variables

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxMetadata
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxProvider
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownMetadata
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownProvider
import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberMetadata
import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberProvider
import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextMetadata
import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextProvider
import com.intellij.dataspell.jupyter.customCells.variables.ui.showDropdownConfigurationPopup
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.standin.UserInput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The rules the variable cells' jobs rest on: the code generators, the metadata JSON and the settings popups' parsing. */
class VariableCellRulesTest {
  /**
   * Each call gives a fresh code cell with empty metadata, so no provider key is present at the
   * start.
   */
  private fun cell() = JupyterCell(jackson.readTree("""{"cell_type": "code", "metadata": {}, "source": ""}""") as ObjectNode)

  @Test
  fun `generated code escapes strings and refuses names that are not identifiers`() {
    // A Kotlin false becomes the Python literal False.
    assertEquals("flag = False", JupyterVariableCellCheckboxProvider.generateCode(JupyterVariableCellCheckboxMetadata("flag", false)))
    // The quotes, the backslash and the newline are escaped as \", \\ and \n inside a
    // double-quoted Python string.
    assertEquals("s = \"say \\\"hi\\\"\\\\\\n\"", JupyterVariableCellTextProvider.generateCode(JupyterVariableCellTextMetadata("s", "say \"hi\"\\\n")))
    // The number is written as given, and the 0.5 increment does not appear in the code.
    assertEquals("x = 2.5", JupyterVariableCellNumberProvider.generateCode(JupyterVariableCellNumberMetadata("x", 2.5, 0.5)))
    // The names are empty, contain a space, start with a digit, or would close the string and add
    // a statement. Each must give null instead of code.
    for (name in listOf("", "my var", "1st", "a\"); import os; (\"")) {
      assertNull(JupyterVariableCellTextProvider.generateCode(JupyterVariableCellTextMetadata(name, "v")), name)
      assertNull(JupyterVariableCellDropdownProvider.generateCode(JupyterVariableCellDropdownMetadata(name, listOf("a"), listOf("a"))), name)
    }
  }

  @Test
  fun `dropdown code is an enum for one choice and a list for multi-selection`() {
    // This is single-select with "1st pick" chosen from the options "apple" and "1st pick".
    val single = JupyterVariableCellDropdownMetadata("fruit_kind", listOf("1st pick"), listOf("apple", "1st pick"), false)
    // The enum class is named from the variable in PascalCase (fruit_kind becomes FruitKind).
    // Members are upper-cased with spaces turned into underscores, and "1st pick" gains a leading
    // underscore: _1ST_PICK. The variable is annotated with the enum and set to the chosen member.
    assertEquals("from enum import Enum\n\nclass FruitKind(Enum):\n\tAPPLE = \"apple\"\n\t_1ST_PICK = \"1st pick\"\n\nfruit_kind: FruitKind = FruitKind._1ST_PICK",
                 JupyterVariableCellDropdownProvider.generateCode(single))
    val multi = JupyterVariableCellDropdownMetadata("fruits", listOf("a", "b\"c"), listOf("a", "b\"c"), true)
    // Multi-select gives a plain list of the chosen strings, escaped as in text cells.
    assertEquals("fruits = [\"a\", \"b\\\"c\"]", JupyterVariableCellDropdownProvider.generateCode(multi))
  }

  @Test
  fun `metadata is stored as sorted JSON under the provider's key and read back`() {
    val cell = cell()
    // A cell without the dropdown key has no metadata, so no code is generated.
    assertNull(JupyterVariableCellDropdownProvider.generateCode(cell))
    val metadata = JupyterVariableCellDropdownMetadata("fruits", listOf("a"), listOf("a", "b"), true)
    JupyterVariableCellDropdownProvider.setMetadata(cell, metadata)
    // The JSON is stored under the "dropdown" key with snake_case field names in alphabetical
    // order.
    assertEquals("""{"multi_select":true,"options":["a","b"],"python_variable_name":"fruits","python_variable_value":["a"]}""", cell.getMetadata("dropdown").toString())
    assertEquals(metadata, JupyterVariableCellDropdownProvider.getMetadata(cell))
    // Number metadata written without increment_value, as raw JSON.
    cell.setMetadata("number", jackson.readTree("""{"python_variable_name": "n", "python_variable_value": 3}"""))
    // getMetadataOrDefault fills in an increment of 1.0 and keeps the integer value 3.
    assertEquals(JupyterVariableCellNumberMetadata("n", 3, 1.0), JupyterVariableCellNumberProvider.getMetadataOrDefault(cell))
    // The integer value is printed without a decimal part.
    assertEquals("n = 3", JupyterVariableCellNumberProvider.generateCode(cell))
  }

  @Test
  fun `settings popups parse the options list, the increment and empty names`() {
    var chosen: Triple<String, List<String>, Boolean>? = null
    // The three answers are the variable name, the options text and the multi-select choice.
    UserInput.answers.addAll(listOf("fruit", "a, ,b,", "yes"))
    showDropdownConfigurationPopup("choice", "", false, { name, options, multi -> chosen = Triple(name, options, multi) })
    // The options text "a, ,b," is split on commas and trimmed, and the blank entries are dropped,
    // leaving [a, b]. "yes" turns multi-select on.
    assertEquals(Triple("fruit", listOf("a", "b"), true), chosen)

    val cell = cell()
    JupyterVariableCellNumberProvider.setMetadata(cell, JupyterVariableCellNumberMetadata("n", 1.0, 2.0))
    // An empty name and an increment that cannot be parsed. The name falls back to "number", and
    // the increment becomes 1.0 rather than keeping the earlier 2.0.
    UserInput.answers.addAll(listOf("", "abc"))
    JupyterVariableCellNumberProvider.showSettingsPopup(cell, null, null)
    assertEquals(JupyterVariableCellNumberMetadata("number", 1.0, 1.0), JupyterVariableCellNumberProvider.getMetadata(cell))

    // The answer is queued before the popup it feeds. An empty name falls back to "text".
    UserInput.answers.add("")
    JupyterVariableCellTextProvider.setMetadata(cell, JupyterVariableCellTextMetadata("t", "v"))
    JupyterVariableCellTextProvider.showSettingsPopup(cell, null, null)
    assertEquals("text", JupyterVariableCellTextProvider.getMetadata(cell)?.variableName)
  }
}
