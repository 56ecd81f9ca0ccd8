/*
 * Drives the variable-cell actions and editor features end to end through runIde. Each test first
 * writes nb.ipynb into the temporary directory. It then passes arguments naming a mode or action,
 * the target cell, queued inputs, registry values or follow-up steps. Afterwards it re-reads the
 * saved notebook JSON to check each cell's metadata and source. The text runIde returns is
 * searched for log lines such as popup notices, cell run states, completions and resolve results.
 * So every check of the file has to come after the run that saved it.
 */
package com.intellij.dataspell.jupyter.customCells.variables

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.standin.runIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The jobs of the variable cells, run through the stand-in IDE as plugin.xml registers them. */
class VariableCellsJobsTest {
  @TempDir lateinit var dir: Path
  /**
   * The Jackson mapper with Kotlin support is used both to write the notebook and to read it back.
   */
  private val mapper = jacksonObjectMapper()

  private fun notebook(vararg cells: Map<String, Any>, language: String = "python") {
    // Each given map is merged over the default code cell, so its source or metadata replaces the
    // defaults. The kernelspec language decides whether the Python-only actions are shown.
    val json = mapOf("cells" to cells.map { mapOf("cell_type" to "code", "source" to "", "outputs" to emptyList<Any>()) + it },
                     "metadata" to mapOf("kernelspec" to mapOf("language" to language)), "nbformat" to 4, "nbformat_minor" to 5)
    Files.writeString(dir.resolve("nb.ipynb"), mapper.writeValueAsString(json))
  }

  private fun code(source: String) = mapOf("source" to source, "metadata" to emptyMap<String, Any>())

  /**
   * Gives a variable cell: jupyter_cell_type names the kind, and the provider's own key holds the
   * fields.
   */
  private fun variable(type: String, key: String, vararg fields: Pair<String, Any>) =
    mapOf("metadata" to mapOf("jupyter_cell_type" to type, key to mapOf(*fields)))

  private fun run(vararg args: String): String {
    return runIde(dir, *args)
  }

  /**
   * Re-reads the file on every call, so it always reflects what the most recent run saved.
   */
  private fun cell(i: Int) = mapper.readTree(dir.resolve("nb.ipynb").toFile()).get("cells").get(i)
  /**
   * The source is stored as an array of line strings, which are concatenated here.
   */
  private fun source(i: Int) = cell(i).get("source").joinToString("") { it.asText() }

  @Test
  fun `insert a checkbox cell below gives default metadata, one settings popup and generated code`() {
    notebook(code("x = 1"))
    // Inserts below cell 0, and the single queued input answers the name prompt with "flag".
    val out = run("action", "JupyterAddCheckboxCellBelowAction", "nb.ipynb", "--cell", "0", "--input", "flag")
    // The output must contain exactly one "popup shown" line.
    assertEquals(1, out.lines().count { it == "popup shown" }, out)
    assertEquals("checkbox", cell(1).get("metadata").get("jupyter_cell_type").asText())
    // A new checkbox gets true as its default value.
    assertEquals("""{"python_variable_name":"flag","python_variable_value":true}""", cell(1).get("metadata").get("checkbox").toString())
    assertEquals("flag = True", source(1))
  }

  @Test
  fun `insert actions and the menu show only in Python notebooks while their registry keys are on`() {
    notebook(code("x = 1"))
    // With its registry key set to false, the insert action is reported as hidden.
    assertTrue(run("action", "JupyterAddTextCellAboveAction", "nb.ipynb", "--registry", "dataspell.variable.text.cell.enabled=false")
                 .contains("action JupyterAddTextCellAboveAction: Text Cell Above (hidden)"))
    // The chooser lists the four kinds. The first input picks Number and the second names the
    // variable n.
    assertTrue(run("action", "NotebookInsertBelowMultipleChoiceDropdownAction", "nb.ipynb", "--input", "Number", "--input", "n")
                 .contains("asked: popup: Variable Cell [Checkbox | Dropdown | Number | Text]"))
    // A new number cell starts at 0.0 with an increment of 1.0.
    assertEquals("""{"increment_value":1.0,"python_variable_name":"n","python_variable_value":0.0}""", cell(1).get("metadata").get("number").toString())
    // The same notebook layout with an R kernelspec, where the menu action must be hidden.
    notebook(code("x <- 1"), language = "R")
    assertTrue(run("action", "NotebookInsertBelowMultipleChoiceDropdownAction", "nb.ipynb").contains("(hidden)"))
  }

  @Test
  fun `a changed value rewrites the metadata and the code, and the cell shows it needs a run`() {
    notebook(variable("text_field", "text", "python_variable_name" to "s", "python_variable_value" to "a"))
    // Opening cell 0 with an input sets a new value that contains quotes.
    val out = run("open", "nb.ipynb", "--cell", "0", "--input", "say \"hi\"")
    // The saved value changed without a run, so the cell reports that it needs running.
    assertTrue(out.contains("<General.Information> Cell updated: run it to apply"), out)
    assertEquals("say \"hi\"", cell(0).get("metadata").get("text").get("python_variable_value").asText())
    assertEquals("s = \"say \\\"hi\\\"\"", source(0))
    // With --run the edited cell is executed at once, and no "needs a run" notice appears.
    val ran = run("open", "nb.ipynb", "--cell", "0", "--input", "b", "--run")
    assertTrue(ran.contains("cell 0: FinishedSuccessfully") && !ran.contains("<General.Information> Cell updated"), ran)
  }

  @Test
  fun `cell settings rename the variable and change the dropdown's options`() {
    notebook(variable("dropdown", "dropdown", "python_variable_name" to "c", "python_variable_value" to listOf("a"), "options" to listOf("a")))
    // The inputs answer the new name, the options text and the multi-select choice.
    run("action", "JupyterVariableCellSettingsAction", "nb.ipynb", "--cell", "0", "--input", "fruits", "--input", "apple,pear", "--input", "yes")
    // The old selection "a" is not among the new options, and the saved value is empty.
    assertEquals("""{"multi_select":true,"options":["apple","pear"],"python_variable_name":"fruits","python_variable_value":[]}""",
                 cell(0).get("metadata").get("dropdown").toString())
    assertEquals("fruits = []", source(0))
  }

  @Test
  fun `convert to code replaces the variable cell with a code cell holding its code`() {
    notebook(variable("number_field", "number", "python_variable_name" to "n", "python_variable_value" to 2.5), code("print(n)"))
    // The follow-up $Undo reverses the conversion, so the file still holds the number cell.
    assertTrue(run("action", "JupyterVariableConvertToCodeAction", "nb.ipynb", "--cell", "0", "--then", "\$Undo").contains("undo: Convert to Code Cell"))
    assertEquals("number_field", cell(0).get("metadata").get("jupyter_cell_type").asText())
    run("action", "JupyterVariableConvertToCodeAction", "nb.ipynb", "--cell", "0")
    // Without undo, the jupyter_cell_type key is gone and the cell is plain code.
    assertTrue(cell(0).get("metadata").get("jupyter_cell_type") == null, cell(0).toString())
    assertEquals("n = 2.5", source(0))
  }

  @Test
  fun `running the notebook puts the variables into the kernel and a cell without code fails`() {
    // The notebook holds a checkbox, a text cell, code printing both, and a number cell with an
    // empty name.
    notebook(variable("checkbox", "checkbox", "python_variable_name" to "flag", "python_variable_value" to false),
             variable("text_field", "text", "python_variable_name" to "s", "python_variable_value" to "it's"),
             code("print(flag, s)"), variable("number_field", "number", "python_variable_name" to "", "python_variable_value" to 1))
    val out = run("run", "nb.ipynb")
    // The apostrophe in "it's" survives because the text is written inside a double-quoted Python
    // literal.
    assertTrue(out.contains("stdout: False it's"), out)
    // The empty name gives no code, so cell 3 ends as Aborted.
    assertTrue(out.contains("cell 3: Aborted"), out)
  }

  @Test
  fun `later code cells complete, resolve, document and rename the variables of the cells above`() {
    // The notebook holds a checkbox "flag" at cell 0, code "fl" at cell 1 and a text variable
    // "below" at cell 2.
    notebook(variable("checkbox", "checkbox", "python_variable_name" to "flag", "python_variable_value" to true), code("fl"),
             variable("text_field", "text", "python_variable_name" to "below", "python_variable_value" to "b"))
    val completion = run("open", "nb.ipynb", "--complete", "3:2")
    // Completion offers the variable from the cell above with its value and its type.
    assertTrue(completion.contains("completion: flag = True  (bool)"), completion)
    // A variable defined in a cell below is not offered.
    assertTrue(!completion.contains("completion: below"), completion)
    val doc = run("open", "nb.ipynb", "--doc", "3:1")
    // The partial name "fl" does not resolve to anything.
    assertTrue(doc.contains("resolve fl: unresolved"), doc)
    // The notebook is rewritten so that the code cell uses the full name.
    notebook(variable("checkbox", "checkbox", "python_variable_name" to "flag", "python_variable_value" to true), code("flag"))
    assertTrue(run("open", "nb.ipynb", "--complete", "3:4").contains("completion: flag"))
    val documented = run("open", "nb.ipynb", "--doc", "3:2")
    // The name resolves to the variable cell's element, tagged with cell 0.
    assertTrue(documented.contains("resolve flag: VariableCellLightElement") && documented.contains("(cell 0)"), documented)
    // The unresolved-reference report appears for "fl" in the earlier run but not for "flag".
    assertTrue(!documented.contains("unresolved reference: cell 1: flag") && doc.contains("unresolved reference: cell 1: fl"), documented)
    // The documentation shows the declaration with its type and current value.
    assertTrue(documented.contains("<pre>flag: bool = True</pre>"), documented)
    // Renaming from the reference must update both the variable cell's metadata and the code cell.
    run("open", "nb.ipynb", "--rename", "3:2:enabled")
    assertEquals("enabled", cell(0).get("metadata").get("checkbox").get("python_variable_name").asText())
    assertEquals("enabled", source(1))
  }
}
