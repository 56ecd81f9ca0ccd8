// Stand-in for the host IDE's API of package com.intellij.lang, written from this project's calls.
package com.intellij.lang

open class Language(val id: String, val baseLanguage: Language? = null) {
  /** This language or one it is based on. */
  fun isKindOf(other: Language): Boolean = this == other || baseLanguage?.isKindOf(other) == true

  override fun equals(other: Any?) = other is Language && other.id == id
  override fun hashCode() = id.hashCode()
  override fun toString() = id
}
