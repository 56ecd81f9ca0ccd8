// Stand-in for the host IDE's API of package com.intellij.database.actions, written from this project's calls.
package com.intellij.database.actions

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Recently used names per key, kept in the project's workspace file. */
@Service(Service.Level.PROJECT)
@State(name = "DatabaseViewActionsLRU", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class RecentNames : PersistentStateComponent<MutableMap<String, List<String>>> {
  private var names: MutableMap<String, List<String>> = linkedMapOf()
  override fun getState(): MutableMap<String, List<String>> = names
  override fun loadState(state: MutableMap<String, List<String>>) { names = state }
}

object DatabaseViewActions {
  /** Puts the name first in the key's list, keeping at most max names. */
  @JvmStatic fun addToLRUNames(project: Project, max: Int, key: String, name: String) {
    val state = project.service<RecentNames>().getState()
    state[key] = (listOf(name) + state[key].orEmpty().filter { it != name }).take(max)
  }

  @JvmStatic fun getLRUNames(project: Project, key: String): List<String> = project.service<RecentNames>().getState()[key].orEmpty()
}
