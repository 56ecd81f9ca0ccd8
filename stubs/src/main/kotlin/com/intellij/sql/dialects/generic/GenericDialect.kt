// Stand-in for the host IDE's API of package com.intellij.sql.dialects.generic, written from this project's calls.
package com.intellij.sql.dialects.generic

import com.intellij.lang.Language

/** The generic SQL language. */
class GenericDialect private constructor() : Language("GenericSQL") {
  companion object {
    @JvmField val INSTANCE = GenericDialect()
  }
}
