// Stand-in for the host IDE's API of package com.intellij.lang, written from this project's calls.
package com.intellij.lang

open class Language(val id: String) {
  /** A notebook language "Jupyter<X>" is a dialect of X. */
  val baseLanguage: Language? get() = id.removePrefix("Jupyter").takeIf { it != id && it.isNotEmpty() }?.let(::Language)

  fun isKindOf(another: Language): Boolean = this == another || baseLanguage?.isKindOf(another) == true

  /**
   * Equal by id here, while the platform compares Language instances by identity.
   */
  override fun equals(other: Any?) = other is Language && other.id == id
  override fun hashCode() = id.hashCode()
  override fun toString() = id
}
