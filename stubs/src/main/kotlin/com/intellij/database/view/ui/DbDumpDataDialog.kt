// Stand-in for the host IDE's API of package com.intellij.database.view.ui (the dump dialog), written from this project's calls.
package com.intellij.database.view.ui

import com.intellij.database.extractors.BaseExtractorConfig
import com.intellij.database.extractors.BaseObjectFormatter
import com.intellij.database.extractors.DataExtractorFactories
import com.intellij.database.extractors.DataExtractorFactory
import com.intellij.database.extractors.DbExtractorsHelper
import com.intellij.database.run.actions.DumpSource
import com.intellij.database.settings.CsvSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import java.nio.file.Files
import javax.swing.JComponent
import javax.swing.JPanel

/** Exports the source's tables, one file per table in the chosen format, into the output folder (the project folder). */
open class DbDumpDataDialog(private val dumpProject: Project, private val source: DumpSource<*>, private val extractor: DataExtractorFactory?) : DialogWrapper(dumpProject) {
  class Form(factories: List<DataExtractorFactory>) {
    val extractorComboBox = ComboBox(factories.toTypedArray())
  }

  protected val myForm = Form(DbExtractorsHelper.getBuiltInFactories() + DataExtractorFactories.getCsvFormats(CsvSettings.getSettings()))

  init {
    title = "Export Data"
    init()
  }

  override fun createCenterPanel(): JComponent = JPanel().apply { add(myForm.extractorComboBox) }

  fun performOKAction() {
    val factory = myForm.extractorComboBox.selectedItem as? DataExtractorFactory ?: return
    val extractor = factory.createExtractor(BaseExtractorConfig(BaseObjectFormatter(), dumpProject)) ?: return
    for ((name, columns, rows) in source.tables()) {
      val file = dumpProject.basePath.resolve("$name.${factory.fileExtension}")
      Files.writeString(file, extractor.extract(columns, rows) + "\n")
      println("file written: $file")
    }
  }
}
