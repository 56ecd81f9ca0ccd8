// Stand-in for lets-plot's API of package org.jetbrains.letsPlot.core.util, written from this project's calls.
package org.jetbrains.letsPlot.core.util

object MonolithicCommon {
  /** The stand-in's specs need no processing: a mutable copy. */
  fun processRawSpecs(plotSpec: Map<String, Any?>, frontendOnly: Boolean): MutableMap<String, Any> =
    LinkedHashMap<String, Any>().apply { plotSpec.forEach { (k, v) -> if (v != null) put(k, v) } }
}
