/*
 * Declares a suspending call that sets up a MiniConda SDK for a project.
 */
package com.intellij.dataspell.impl

import com.intellij.openapi.project.Project

interface DataSpellIdeFacade {
  suspend fun setUpMiniCondaSdk(project: Project)
}
