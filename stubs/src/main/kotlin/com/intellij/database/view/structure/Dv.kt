// Stand-in for the host IDE's API of package com.intellij.database.view.structure, written from this project's calls.
package com.intellij.database.view.structure

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.view.DataSourceNode
import com.intellij.openapi.project.Project

open class DvMutableViewOptions {
  var isGroupAuxObjects = true
  var isGroupDataSources = true
  var isGroupSchemaObjects = true
  /** Codes of the object kinds the view leaves out. */
  val hiddenKinds: MutableSet<Any> = linkedSetOf()
  fun fireChanged() {}
}

enum class DvTreeLayerDef { DVL_MODEL, DVL_LAYOUT, DVL_TRANSFORM, DVL_OPTIMIZE }

/** The database view's tree: data source, then the model objects whose kinds the options do not hide. */
class DvTreeStructure(val project: Project, val options: DvMutableViewOptions, layers: Set<DvTreeLayerDef>) {
  fun setupLayers(layers: Set<DvTreeLayerDef>) {}

  fun childrenOf(node: BasicNode): List<BasicNode> {
    val children = when (node) {
      is DataSourceNode -> DbPsiFacade.getInstance(project).findDataSource(node.uniqueId)?.schemas.orEmpty()
      is BasicElement -> node.getDasChildren(null).filterIsInstance<BasicElement>()
      else -> emptyList()
    }
    return children.filter { it.kind.code() !in options.hiddenKinds }
  }

  fun parentOf(node: BasicNode): BasicNode? = when (node) {
    is BasicElement -> (node.dasParent as? BasicElement) ?: (node as? com.intellij.database.psi.DbElement)?.dataSource?.let {
      com.intellij.database.BasicModelRegistry.instance().getDataSourceNode(it.localDataSource)
    }
    else -> null
  }
}

object DvFun {
  @JvmStatic fun findDataSourceNode(node: BasicNode, dv: DvTreeStructure): DataSourceNode? =
    generateSequence(node) { dv.parentOf(it) }.filterIsInstance<DataSourceNode>().firstOrNull()
}
