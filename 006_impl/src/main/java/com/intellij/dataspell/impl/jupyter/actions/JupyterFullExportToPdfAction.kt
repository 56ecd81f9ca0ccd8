/*
 * Declares a PDF export action that calls its base constructor without arguments.
 */
package com.intellij.dataspell.impl.jupyter.actions

internal class JupyterFullExportToPdfAction : JupyterExportToPdfActionBase()
