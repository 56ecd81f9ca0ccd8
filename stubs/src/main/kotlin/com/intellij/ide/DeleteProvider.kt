// Stand-in for the host IDE's API of package com.intellij.ide (delete providers), written from this project's calls.
package com.intellij.ide

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext

interface DeleteProvider {
  fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
  fun deleteElement(dataContext: DataContext)
  fun canDeleteElement(dataContext: DataContext): Boolean
}

interface TitledHandler {
  fun getActionTitle(): String?
}
