// Stand-in for the host IDE's API of package com.intellij.scientific.py.tables.providers, written from this project's calls.
package com.intellij.scientific.py.tables.providers

import com.intellij.jupyter.py.environment.frame.TableCommand
import com.intellij.scientific.py.tables.commands.parseDynamicDataFrameInfo
import com.intellij.scientific.py.tables.commands.parseTableHtmlToData
import com.intellij.scientific.tables.api.DSDataFrameInfo
import com.intellij.scientific.tables.api.DSTableCommandExecutor
import com.intellij.scientific.tables.api.DSTableDataType
import com.intellij.scientific.tables.api.DSTableRawData
import com.intellij.scientific.tables.api.DataId
import com.jetbrains.python.debugger.pydev.tables.PyDevCommandParameters
import com.jetbrains.python.tables.TableCommandType

/** Asks the kernel helper for a pandas table's info and row slices. */
open class PyTableDataAbstractProvider {
  fun loadDynamicTableDataFrameInfo(executor: DSTableCommandExecutor, tableVariable: String, expression: String): DSDataFrameInfo =
    parseDynamicDataFrameInfo(executor.execute(TableCommand.buildCommand(expression, TableCommandType.DF_INFO, null)), DSTableDataType.PANDAS_DATA_FRAME)

  fun loadDynamicTableData(executor: DSTableCommandExecutor, dataId: DataId, tableVariable: String, sorting: Any?, fromRow: Int, toRow: Int): DSTableRawData =
    parseTableHtmlToData(dataId, executor.execute(TableCommand.buildCommand(tableVariable, TableCommandType.SLICE, PyDevCommandParameters(fromRow, toRow, null))))
}
