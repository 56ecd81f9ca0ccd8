package com.intellij.dataspell.impl.actions

import com.intellij.dataspell.charteditor.CHART_EDITOR_DATA
import com.intellij.dataspell.charteditor.CHART_EDITOR_VEGA_SPEC_JSON
import com.intellij.dataspell.charteditor.withVegaData
import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.actions.NewJupyterNotebookAction
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.progress.withCurrentThreadCoroutineScopeBlocking
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.InputValidatorEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Consumer
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Action that creates a new Jupyter notebook next to the data source file and fills it with a data
 * cell and a chart cell built from the chart editor's Vega spec and data.
 */
internal class AddChartToNewNotebookAction(
  private val dataSourceFile: VirtualFile
) : DumbAwareAction(DataSpellImplBundle.message("action.AddChartToNewNotebookAction.text")) {

  private companion object {
    const val TEMPLATE_NAME = "Jupyter Notebook"
  }

  /**
   * Update runs on a background thread, so nothing in update may touch Swing.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    LOG.info("actionPerformed: source='${dataSourceFile.path}'")

    // Spec and data must both be present; if either is missing the action stops before any dialog
    // appears, after the extract method logs a warning.
    val vegaSpecJson = extractVegaSpecJson(e) ?: return
    val data = extractChartData(e) ?: return
    val psiDirectory = findPsiDirectory(project) ?: return

    showCreateNotebookDialog(project, psiDirectory, vegaSpecJson, data)
  }

  private fun extractVegaSpecJson(e: AnActionEvent): JsonObject? {
    val dataContext = e.dataContext
    val vegaSpecJson = CHART_EDITOR_VEGA_SPEC_JSON.getData(dataContext)

    if (vegaSpecJson == null) {
      LOG.warn("CHART_EDITOR_VEGA_SPEC_JSON is null; visualization cell will not be created")
    }

    return vegaSpecJson
  }

  private fun extractChartData(e: AnActionEvent): Any? {
    val dataContext = e.dataContext
    val data = CHART_EDITOR_DATA.getData(dataContext)

    if (data == null) {
      LOG.warn("CHART_EDITOR_DATA is null; visualization cell will not be created")
    }

    return data
  }

  private fun findPsiDirectory(project: Project): PsiDirectory? {
    val parentDir = dataSourceFile.parent

    if (parentDir == null) {
      LOG.error("Could not find parent directory for ${dataSourceFile.path}")
      return null
    }

    // PSI lookup requires read access because actionPerformed does not guarantee a read lock.
    val psiDirectory = runReadAction {
      PsiManager.getInstance(project).findDirectory(parentDir)
    }

    if (psiDirectory == null) {
      LOG.error("Could not find PsiDirectory for ${parentDir.path}")
    }

    return psiDirectory
  }

  private fun showCreateNotebookDialog(
    project: Project,
    psiDirectory: PsiDirectory,
    vegaSpecJson: JsonObject,
    data: Any
  ) {
    val nameWithoutExtension = dataSourceFile.nameWithoutExtension
    val suggestedName = suggestNotebookName(nameWithoutExtension)
    // The internal template's extension is used both for the duplicate check and for the created
    // file name, so the validator matches what the template produces.
    val extension = FileTemplateManager.getInstance(project).getInternalTemplate(TEMPLATE_NAME).extension

    val builder = createDialogBuilder(project, suggestedName)
    builder.setValidator(createInputValidator(psiDirectory, extension))
    builder.show(
      JupyterBundle.message("Jupyter.action.create.notebook.dialog.title"),
      null,
      createFileCreator(project, psiDirectory),
      createFileConsumer(project, vegaSpecJson, data)
    )
  }

  private fun createDialogBuilder(project: Project, suggestedName: String) =
    CreateFileFromTemplateDialog.createDialog(project)
      .setTitle(JupyterBundle.message("Jupyter.action.create.notebook.dialog.title"))
      .setDefaultText(suggestedName)
      .addKind(JupyterBundle.message("Jupyter.action.create.notebook.dialog.kind"), JupyterFileType.icon, TEMPLATE_NAME, null)

  private fun createInputValidator(psiDirectory: PsiDirectory, extension: String): InputValidatorEx {
    return object : InputValidator, InputValidatorEx {
      /**
       * Blank names disable OK; canClose also rejects names whose file already exists in the
       * target directory.
       */
      override fun checkInput(inputString: String): Boolean = inputString.isNotBlank()

      override fun canClose(inputString: String): Boolean = getErrorText(inputString) == null

      override fun getErrorText(inputString: String): String? {
        if (inputString.isBlank()) {
          return DataSpellImplBundle.message("error.name.empty")
        }

        // A name already ending in the extension, in any case, is not suffixed again, e.g.
        // "sales.IPYNB" stays as typed while "sales" becomes "sales.ipynb".
        val fileName = inputString.withExtension(extension)
        val fileExists = runReadAction { psiDirectory.findFile(fileName) != null }

        return if (fileExists) {
          DataSpellImplBundle.message("error.file.already.exists", fileName)
        }
        else {
          null
        }
      }
    }
  }

  private fun createFileCreator(
    project: Project,
    psiDirectory: PsiDirectory
  ): CreateFileFromTemplateDialog.FileCreator<PsiFile> {
    return object : CreateFileFromTemplateDialog.FileCreator<PsiFile> {
      override fun createFile(name: String, templateName: String): PsiFile? {
        val template = FileTemplateManager.getInstance(project).getInternalTemplate(templateName)
        val templateValues = NewJupyterNotebookAction.createTemplateValues(psiDirectory)
        return CreateFileFromTemplateAction.createFileFromTemplate(name, template, psiDirectory, null, true, emptyMap(), templateValues)
      }

      override fun getActionName(name: String, templateName: String): String {
        return JupyterBundle.message("Jupyter.action.create.notebook.name", templateName)
      }

      /**
       * The template file is created inside a write action, so the consumer runs only after the
       * file exists.
       */
      override fun startInWriteAction(): Boolean = true
    }
  }

  private fun createFileConsumer(
    project: Project,
    vegaSpecJson: JsonObject,
    data: Any
  ): Consumer<PsiFile> {
    return Consumer { createdPsiFile ->
      val createdNotebook = createdPsiFile.virtualFile
      LOG.info("Created notebook: ${createdNotebook.name}")

      // The cell-adding work is launched in a coroutine rather than run inline, so the consumer
      // returns without waiting for the cells.
      withCurrentThreadCoroutineScopeBlocking {
        currentThreadCoroutineScope().launch {
          // CHART_EDITOR_DATA is typed Any; here it is assumed to be a list of row maps, and a
          // different shape fails at runtime inside the coroutine.
          @Suppress("UNCHECKED_CAST")
          val chartData = data as List<Map<String, Any?>>
          val vegaSpecWithData = withVegaData(vegaSpecJson, chartData)
          // The consumer receives a PSI file created on disk, so its virtual file is expected to
          // be non-null here.
          addDataAndVizCells(project, createdNotebook!!, vegaSpecWithData, dataSourceFile)
        }
      }
    }
  }

  private fun suggestNotebookName(base: String): String {
    // Each run of whitespace becomes one underscore, e.g. "my  sales data" gives "my_sales_data".
    return base.replace(Regex("\\s+"), "_")
  }

  private fun String.withExtension(extension: String): String =
    if (endsWith(".$extension", ignoreCase = true)) this else "$this.$extension"
}
