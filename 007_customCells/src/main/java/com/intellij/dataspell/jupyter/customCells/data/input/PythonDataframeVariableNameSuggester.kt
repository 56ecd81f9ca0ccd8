/*
 * Supplies the Python rules for naming dataframe variables. It turns a file name into a candidate
 * name and checks names with Python's own identifier validator.
 */
package com.intellij.dataspell.jupyter.customCells.data.input

import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.lang.LanguageNamesValidation
import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project
import com.jetbrains.python.PythonLanguage

internal object PythonDataframeVariableNameSuggester : DataframeVariableNameSuggester {
  /**
   * Matches one whitespace character or hyphen.
   */
  private val DELIMITERS_REGEX = "[\\s-]".toRegex()

  /**
   * Each match becomes an underscore, so "sales data-q1" gives "sales_data_q1". Other characters
   * are kept, and isValidIdentifier can still reject the result.
   */
  override fun suggestVariableName(fileNameWithoutExtension: String): String = fileNameWithoutExtension.replace(DELIMITERS_REGEX, "_")

  override fun isValidIdentifier(name: String, project: Project?): Boolean = namesValidator.isIdentifier(name, project)

  /**
   * Looked up once for the Python language when the object is first used.
   */
  private val namesValidator: NamesValidator = LanguageNamesValidation.INSTANCE.forLanguage(PythonLanguage.getInstance())
}
