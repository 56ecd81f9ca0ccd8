// Stand-in for the host IDE's API of package com.intellij.database.model.basic, written from this project's calls.
package com.intellij.database.model.basic

import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind

/** A node of the database view: a data source or a model object. */
interface BasicNode

class MetaObject(val kind: ObjectKind)

interface BasicElement : BasicNode, DasObject {
  val metaObject: MetaObject get() = MetaObject(kind)
}

/** An element that holds other named objects (a schema). */
interface BasicNamespaceOwner : BasicElement
