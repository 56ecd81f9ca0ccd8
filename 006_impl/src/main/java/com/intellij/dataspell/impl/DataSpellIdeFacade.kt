/*
 * Declares one IDE operation: setting up a MiniConda SDK for a project.
 */
package com.intellij.dataspell.impl

import com.intellij.openapi.project.Project

interface DataSpellIdeFacade {
  fun setUpMiniCondaSdkWithProgress(project: Project)
}
