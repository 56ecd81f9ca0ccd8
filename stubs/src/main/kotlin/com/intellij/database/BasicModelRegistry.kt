// Stand-in for the host IDE's API of package com.intellij.database, written from this project's calls.
package com.intellij.database

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.view.DataSourceNode

class BasicModelRegistry {
  private val nodes = java.util.concurrent.ConcurrentHashMap<LocalDataSource, DataSourceNode>()

  fun getDataSourceNode(dataSource: LocalDataSource): DataSourceNode = nodes.getOrPut(dataSource) { DataSourceNode(dataSource) }

  companion object {
    private val instance = BasicModelRegistry()
    @JvmStatic fun instance() = instance
  }
}

object DatabaseBundle {
  private val texts = mapOf("separator.data.sources.recent" to "Recent", "progress.title.loading.preview" to "Loading preview")
  /**
   * Ignores params, unlike the IDE's bundle, which puts them into the text's {0}-style
   * placeholders.
   */
  @JvmStatic fun message(key: String, vararg params: Any?): String = texts[key] ?: key
}
