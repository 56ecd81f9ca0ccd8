// Stand-in for the host IDE's API of package com.intellij.codeInsight.lookup, written from this project's calls.
package com.intellij.codeInsight.lookup

import javax.swing.Icon

abstract class LookupElement {
  abstract val lookupString: String
}

/** A completion item: its text, icon, the tail after it and the type text at the right. */
class LookupElementBuilder private constructor(override val lookupString: String, val icon: Icon? = null,
                                               val tailText: String? = null, val typeText: String? = null) : LookupElement() {
  fun withIcon(icon: Icon?) = LookupElementBuilder(lookupString, icon, tailText, typeText)
  /**
   * Ignores grayed, which in the IDE draws the text gray.
   */
  fun withTailText(tailText: String?, @Suppress("UNUSED_PARAMETER") grayed: Boolean = false) = LookupElementBuilder(lookupString, icon, tailText, typeText)
  fun withTypeText(typeText: String?, @Suppress("UNUSED_PARAMETER") grayed: Boolean = false) = LookupElementBuilder(lookupString, icon, tailText, typeText)

  override fun toString() = lookupString + tailText.orEmpty() + (typeText?.let { "  ($it)" } ?: "")

  companion object {
    @JvmStatic fun create(lookupString: String) = LookupElementBuilder(lookupString)
  }
}
