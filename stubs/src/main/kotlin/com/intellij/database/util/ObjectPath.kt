// Stand-in for the host IDE's API of package com.intellij.database.util, written from this project's calls.
package com.intellij.database.util

import com.intellij.database.model.ObjectKind
import java.net.URLDecoder
import java.net.URLEncoder

/** A path of named objects inside a data source, e.g. schema main / table people. */
data class ObjectPath(val name: String, val kind: ObjectKind, val parent: ObjectPath?) {
  fun append(name: String, kind: ObjectKind) = ObjectPath(name, kind, this)

  val parts: List<ObjectPath> get() = generateSequence(this) { it.parent }.toList().reversed()

  /** "kind:name" segments joined by "/", names URL-encoded. */
  fun serialize(): String = parts.joinToString("/") { "${it.kind.code()}:${URLEncoder.encode(it.name, Charsets.UTF_8)}" }

  override fun toString(): String = parts.joinToString(".") { it.name }

  companion object {
    @JvmStatic fun create(name: String, kind: ObjectKind) = ObjectPath(name, kind, null)

    @JvmStatic fun deserialize(text: String): ObjectPath? {
      if (text.isBlank()) return null
      var path: ObjectPath? = null
      for (segment in text.split("/")) {
        val kind = ObjectKind.byCode(segment.substringBefore(':', "")) ?: return null
        path = ObjectPath(URLDecoder.decode(segment.substringAfter(':'), Charsets.UTF_8), kind, path)
      }
      return path
    }
  }
}
