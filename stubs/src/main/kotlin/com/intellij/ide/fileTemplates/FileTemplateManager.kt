// Stand-in for the host IDE's API of package com.intellij.ide.fileTemplates, written from this project's calls.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.project.Project

/** A template: its text, where "${NAME}" stands for a property given when a file is made from it. */
class FileTemplate(val name: String, val extension: String, val text: String) {
  fun getText(properties: Map<String, String>): String = properties.entries.fold(text) { t, (k, v) -> t.replace("\${$k}", v) }
}

/** The IDE's internal templates: resources fileTemplates/internal/<name>.<extension>.ft. */
class FileTemplateManager private constructor() {
  fun getInternalTemplate(templateName: String): FileTemplate {
    val extension = INTERNAL[templateName] ?: error("no internal template $templateName")
    val text = javaClass.classLoader.getResource("fileTemplates/internal/$templateName.$extension.ft")!!.readText()
    return FileTemplate(templateName, extension, text)
  }

  companion object {
    /**
     * Only this internal template exists here; the IDE has many.
     */
    private val INTERNAL = mapOf("Jupyter Notebook" to "ipynb")
    private val instance = FileTemplateManager()
    @JvmStatic fun getInstance(project: Project) = instance
  }
}
