// Stand-in for the host IDE's API of package com.intellij.database.script.generator.dml, written from this project's calls.
package com.intellij.database.script.generator.dml

import com.intellij.database.Dbms
import com.intellij.database.model.DasObject
import com.intellij.database.model.ObjectKind
import com.intellij.database.util.ScriptBuilder

/** What to select: all columns of a table. */
class SelectTaskOptions(val table: DasObject) {
  private var version: String = ""
  fun version(version: String) = apply { this.version = version }
  fun build(builder: ScriptBuilder) = DmlTask(table, builder)
}

class DmlTask(val table: DasObject, val builder: ScriptBuilder)

open class DmlGenerationResult
class SelectGenerationResult(val statement: String) : DmlGenerationResult()

/** Writes DML in a database kind's SQL: identifiers that are not plain names are quoted. */
class DmlGenerator(private val dbms: Dbms) {
  private fun quote(name: String): String {
    if (Regex("[A-Za-z_][A-Za-z0-9_]*").matches(name)) return name
    val q = if (dbms == Dbms.MYSQL) "`" else "\""
    return q + name.replace(q, q + q) + q
  }

  fun generate(task: DmlTask): DmlGenerationResult {
    val columns = task.table.getDasChildren(ObjectKind.COLUMN).joinToString(", ") { quote(it.name) }.ifEmpty { "*" }
    val path = generateSequence(task.table) { it.dasParent }.toList().reversed().joinToString(".") { quote(it.name) }
    return SelectGenerationResult("SELECT $columns FROM $path")
  }
}

fun allColumns(table: DasObject) = SelectTaskOptions(table)

fun Dbms.dmlGenerator() = DmlGenerator(this)
