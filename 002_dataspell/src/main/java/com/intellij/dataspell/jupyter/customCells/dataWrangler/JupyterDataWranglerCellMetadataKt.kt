/*
 * Stores a Jupyter cell's data wrangler state as JSON under one metadata key and updates it by
 * returning modified copies. It also reads a named DataFrame's column names and dtypes from the
 * running notebook environment. That path goes from the environment state manager to the
 * DataFrame's debug value, then the frame accessor loads its children, and the regex parses the
 * "dtypes" child's text into JupyterTableInfo. computeSource rebuilds Python code from the stored
 * steps and that table info.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.dataWrangler.jupyterPython.engine.PandasDataFrameType
import com.intellij.dataWrangler.jupyterPython.engine.PyCodePreviewProvider
import com.intellij.dataWrangler.jupyterPython.operations.JupyterPyCommandBase
import com.intellij.dataWrangler.jupyterPython.serialisation.SerializableTransformationStep
import com.intellij.dataWrangler.operations.TransformationStep
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.py.environment.JupyterEnvironmentStateManager
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.values.DataFrameDebugValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deserializes the node under the "data_wrangler" key into the metadata class with the shared
 * Jackson mapper.
 */
fun JupyterCell.getDataWranglerMetadata(): JupyterDataWranglerCellMetadata? {
    return jackson.treeToValue(getMetadata("data_wrangler"), JupyterDataWranglerCellMetadata::class.java)
}

fun JupyterCell.setDataWranglerMetadata(value: JupyterDataWranglerCellMetadata?) {
    // A null value deletes the key outright instead of writing a JSON null.
    if (value == null) {
      removeMetadata("data_wrangler")
    } else {
      val node = jackson.valueToTree<JsonNode>(value)
      setMetadata("data_wrangler", node)
    }
  }

/**
 * Cells without stored metadata get JupyterDataWranglerCellMetadata.getDefault().
 */
fun JupyterCell.getDataWranglerMetadataOrDefault(): JupyterDataWranglerCellMetadata {
    return getDataWranglerMetadata()
           ?: JupyterDataWranglerCellMetadata.getDefault()
}

fun JupyterDataWranglerCellMetadata.setMetadataTableInfo(tableInfo: JupyterTableInfo): JupyterDataWranglerCellMetadata {
  return copy(tableInfo = tableInfo)
}

fun JupyterDataWranglerCellMetadata.setSource(source: String): JupyterDataWranglerCellMetadata {
  return copy(source = source)
}

/**
 * Steps are converted to their serializable form so that setDataWranglerMetadata can write them
 * through Jackson.
 */
fun JupyterDataWranglerCellMetadata.setSteps(steps: List<TransformationStep<*, *>>): JupyterDataWranglerCellMetadata {
  val serializableSteps = steps.map { SerializableTransformationStep.createSerializableTransformationStep(it) }
  return copy(steps = serializableSteps)
}

/**
 * Runs on the IO dispatcher because extractColumnInformation requires a background thread. The
 * result is null when there is no state manager, the accessor is not a JupyterVarsFrameAccessor,
 * no DataFrame has this name, or it has no "dtypes" child.
 */
suspend fun extractTableInfoFromDataFrame(variableName: String, project: Project, virtualFile: VirtualFile): JupyterTableInfo? = withContext(Dispatchers.IO) {
  val environmentStateManager = JupyterEnvironmentStateManager.getInstance(project, virtualFile)
  val frameAccessor = environmentStateManager?.frameAccessor as? JupyterVarsFrameAccessor
  // The receiver may be null, so a missing state manager simply yields null here.
  val debugValue = environmentStateManager.findDataFrameDebugValue(variableName)

  return@withContext debugValue?.let { value -> frameAccessor?.let { extractColumnInformation(value, it) } }?.let {
    // For example, [("age","int64"),("name","object")] gives names [age, name] and types [int64,
    // object].
    val (names, types) = it.unzip()
    assert(names.size == types.size)

    // The constructor takes the column types first and the names second.
    JupyterTableInfo(types, names)
  }
}

/**
 * Returns the first DataFrame debug value whose name matches exactly.
 */
fun JupyterEnvironmentStateManager?.findDataFrameDebugValue(variableName: String): DataFrameDebugValue? {
  return this?.dataFrameDebugValues?.find { it.name == variableName }
}

@RequiresBackgroundThread
private fun extractColumnInformation(debugValue: DataFrameDebugValue, frameAccessor: JupyterVarsFrameAccessor): List<Pair<String, String>>? {
  // Loads the DataFrame's child values through the frame accessor. A null child list gives a null
  // result.
  val propertyList = frameAccessor.loadVariable(debugValue)
  return propertyList?.extractColumnInformation()
}

/**
 * Parses the first "dtypes" child that has a non-null value. The result may be an empty list if
 * nothing matches the pattern.
 */
fun XValueChildrenList.extractColumnInformation(): List<Pair<String, String>>? {
  for (i in 0 until size()) {
    val xValue = getValue(i)
    if (xValue is PyDebugValue && xValue.name == "dtypes") {
      xValue.value?.let { return parseDtypeString(it) }
    }
  }

  return null
}

// Extracts (column name, dtype) pairs from entries like ('col', dtype('int64'))
private fun parseDtypeString(input: String): List<Pair<String, String>> {
  // Only word characters are matched, so "('age', dtype('int64'))" gives ("age", "int64"), while a
  // column name containing spaces or dots is skipped.
  val regex = """\('(\w+)',\s*dtype\('(\w+)'\)\)""".toRegex()

  return regex.findAll(input).map { matchResult ->
    val (key, type) = matchResult.destructured
    key to type
  }.toList()
}

/**
 * Returns an empty string when there is no table info or no steps. Otherwise the code starts from
 * a line such as "df2 = df.copy()" and then applies each step's command.
 */
suspend fun JupyterDataWranglerCellMetadata.computeSource(): String {
  val codeProvider = PyCodePreviewProvider()

  val initCode = variableName + " = " + inputVariableName + ".copy()"

  val tableInfo = tableInfo ?: return ""
  val tableInfoContext = object : JupyterPyCommandBase.TableInfoData {
    override val tableName: String
      get() = variableName ?: ""

    // Pairs each column name with its type by position. An unknown column or an unmapped type
    // string gives null.
    override fun getColumnsType(columnName: String): PandasDataFrameType? {
      return (tableInfo.columnNames.zip(tableInfo.columnTypes))
        .find { it.first == columnName }?.let { convertStringToFrameType(it.second) }
    }
  }

  // Each stored step is turned back into a TransformationStep and then into a command for the
  // preview provider.
  val commands = steps?.map { it.toTransformationStep().createCommand() } ?: return ""

  return codeProvider.getTransformationCode(
    tableInfoContext,
    initCode,
    commands
  )

}

/**
 * Looks up the enum entry whose type string equals the stored dtype, for example "int64". With no
 * match it returns null.
 */
private fun convertStringToFrameType(type: String?): PandasDataFrameType? {
  if (type == null) return null
  return PandasDataFrameType.entries.find { it.type == type }
}
