// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler.jupyterPython.serialisation, written from this project's calls.
package com.intellij.dataWrangler.jupyterPython.serialisation

import com.intellij.dataWrangler.operations.TransformationStep

/** A step as it is stored in JSON. */
data class SerializableTransformationStep(val operation: String = "", val parameters: Map<String, String> = emptyMap()) {
  fun toTransformationStep(): TransformationStep<*, *> = TransformationStep<Any, Any>(operation, parameters)

  companion object {
    fun createSerializableTransformationStep(step: TransformationStep<*, *>) = SerializableTransformationStep(step.operation, step.parameters)
  }
}
