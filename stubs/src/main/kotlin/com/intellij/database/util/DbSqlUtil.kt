// Stand-in for the host IDE's API of package com.intellij.database.util, written from this project's calls.
package com.intellij.database.util

import com.intellij.database.Dbms
import com.intellij.lang.Language
import com.intellij.sql.dialects.SqlDialects

object DbSqlUtil {
  @JvmStatic fun getLanguage(dbms: Dbms): Language = SqlDialects.forDbms(dbms)
}
