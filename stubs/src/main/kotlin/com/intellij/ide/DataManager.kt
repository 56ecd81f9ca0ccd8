// Stand-in for the host IDE's API of package com.intellij.ide, written from this project's calls.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SnapshotDataContext
import com.intellij.openapi.actionSystem.UiDataProvider
import java.awt.Component

class DataManager {
  /** What the IDE itself provides (the project, the selected file); the launcher sets it. */
  var ideContext: DataContext = DataContext.EMPTY_CONTEXT

  /** The data of the component and its parents that provide data, the innermost first, then the IDE's. */
  fun getDataContext(component: Component?): DataContext {
    val values = linkedMapOf<String, Any?>()
    generateSequence(component) { it.parent }.filterIsInstance<UiDataProvider>().forEach { UiDataProvider.collect(it, values) }
    return SnapshotDataContext(values, ideContext)
  }

  companion object {
    private val instance = DataManager()
    @JvmStatic fun getInstance() = instance
  }
}
