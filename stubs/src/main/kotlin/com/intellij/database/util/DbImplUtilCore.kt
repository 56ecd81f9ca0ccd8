// Stand-in for the host IDE's API of package com.intellij.database.util, written from this project's calls.
package com.intellij.database.util

import com.intellij.database.Dbms
import com.intellij.database.model.DasObject

/** How generated SQL is written (for running it from the UI). */
class ScriptBuilder(val dbms: Dbms)

object DbImplUtilCore {
  @JvmStatic fun createBuilderForUIExec(dbms: Dbms, obj: DasObject?) = ScriptBuilder(dbms)
}
