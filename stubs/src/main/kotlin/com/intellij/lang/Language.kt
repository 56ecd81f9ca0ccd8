// Stand-in for the host IDE's API of package com.intellij.lang, written from this project's calls.
package com.intellij.lang

/** A language and the language it is a dialect of (a notebook's "JupyterPython" is a kind of "Python"). */
open class Language(val id: String, val baseLanguage: Language? = null) {
  fun isKindOf(another: Language): Boolean = generateSequence(this) { it.baseLanguage }.any { it == another }

  override fun equals(other: Any?) = other is Language && other.id == id
  override fun hashCode() = id.hashCode()
  override fun toString() = id
}
