// Stand-in for the host IDE's API of package com.intellij.database.util (Out), written from this project's calls.
package com.intellij.database.util

/** Where extracted text goes. */
abstract class Out {
  abstract fun append(text: String): Out

  /** Collects the text in memory. */
  class Readable : Out() {
    private val builder = StringBuilder()
    val string: String get() = builder.toString()
    override fun append(text: String): Out = apply { builder.append(text) }
  }
}
