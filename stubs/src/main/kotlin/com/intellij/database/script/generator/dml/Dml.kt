// Stand-in for the host IDE's API of package com.intellij.database.script.generator.dml, written from this project's calls.
// Builds the SELECT of all columns of a table, names quoted in the ANSI way.
package com.intellij.database.script.generator.dml

import com.intellij.database.Dbms
import com.intellij.database.model.DasObject
import com.intellij.database.util.DasUtil
import com.intellij.database.util.QNameUtil

class SqlBuilder(val dbms: Dbms)

class SelectGenerationTask(val table: DasObject, val version: String?, val builder: SqlBuilder)

class SelectTaskBuilder(val table: DasObject) {
  private var version: String? = null
  fun version(version: String?): SelectTaskBuilder = apply { this.version = version }
  fun build(builder: SqlBuilder): SelectGenerationTask = SelectGenerationTask(table, version, builder)
}

open class GenerationResult
class SelectGenerationResult(val statement: String) : GenerationResult()

class DmlGenerator(val dbms: Dbms) {
  @Suppress("UNCHECKED_CAST")
  fun <T : GenerationResult> generate(task: SelectGenerationTask): T {
    val columns = DasUtil.getColumns(task.table).joinToString(", ") { "\"" + it.name.replace("\"", "\"\"") + "\"" }.ifEmpty { "*" }
    return SelectGenerationResult("SELECT $columns FROM ${QNameUtil.getQualifiedName(task.table, quoted = true)}") as T
  }
}

fun allColumns(table: DasObject): SelectTaskBuilder = SelectTaskBuilder(table)
fun dmlGenerator(dbms: Dbms): DmlGenerator = DmlGenerator(dbms)
