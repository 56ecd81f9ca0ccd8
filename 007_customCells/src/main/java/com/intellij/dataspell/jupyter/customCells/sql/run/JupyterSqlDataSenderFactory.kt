/*
 * Builds the sender for a project and notebook. The consumer creates one per
 * sendSqlResultToJupyterSilent call.
 */
package com.intellij.dataspell.jupyter.customCells.sql.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project

interface JupyterSqlDataSenderFactory {
  suspend fun create(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterSqlDataSender
}
