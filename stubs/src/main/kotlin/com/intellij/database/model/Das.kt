// Stand-in for the host IDE's API of package com.intellij.database.model, written from this project's calls.
package com.intellij.database.model

import com.intellij.database.util.ObjectPath

class ObjectKind private constructor(private val code: String) {
  fun code(): String = code
  override fun toString() = code

  companion object {
    @JvmField val DATABASE = ObjectKind("database")
    @JvmField val SCHEMA = ObjectKind("schema")
    @JvmField val TABLE = ObjectKind("table")
    @JvmField val VIEW = ObjectKind("view")
    @JvmField val COLUMN = ObjectKind("column")
    private val all = listOf(DATABASE, SCHEMA, TABLE, VIEW, COLUMN)
    @JvmStatic fun byCode(code: String): ObjectKind? = all.firstOrNull { it.code == code }
  }
}

interface DasNamed {
  val name: String
}

interface DasObject : DasNamed {
  val kind: ObjectKind
  val dasParent: DasObject?
  fun getDasChildren(kind: ObjectKind?): List<DasObject>
}

interface DasTable : DasObject

data class DasType(val description: String) {
  override fun toString() = description
}

interface DasColumn : DasObject {
  val dasType: DasType
  val table: DasTable?
}

/** A data source seen through its model: the stand-in's model is read through JDBC metadata. */
interface DasDataSource : DasNamed {
  val uniqueId: String
  fun getModel(): List<DasObject>
}

object ModelFun {
  /** The path of an object from the top of its data source's model. */
  @JvmStatic fun getObjectPath(obj: DasObject): ObjectPath =
    generateSequence(obj) { it.dasParent }.toList().reversed()
      .fold(null as ObjectPath?) { parent, o -> ObjectPath(o.name, o.kind, parent) }!!
}

object DasObjectFun {
  @JvmStatic fun getBasicElement(obj: DasObject?): com.intellij.database.model.basic.BasicElement? = obj?.getBasicElement()
}

/** The stand-in's model objects are their own basic elements. */
fun DasObject.getBasicElement(): com.intellij.database.model.basic.BasicElement? = this as? com.intellij.database.model.basic.BasicElement

val com.intellij.database.model.basic.BasicElement.objectPath: ObjectPath get() = ModelFun.getObjectPath(this)

/** Describes model objects for the views: a column's type. */
class ModelFacade private constructor() {
  class DescriptionService {
    fun updatePresentation(project: com.intellij.openapi.project.Project, obj: DasObject, options: Any?, presentation: com.intellij.ide.projectView.PresentationData) {
      if (obj is DasColumn) presentation.addText(obj.dasType.description, com.intellij.ui.SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
  }

  val descriptionService = DescriptionService()

  companion object {
    private val instance = ModelFacade()
    @JvmStatic fun forDbms(dbms: com.intellij.database.Dbms) = instance
  }
}
