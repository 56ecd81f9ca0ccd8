package com.intellij.standin

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** Runs one launcher command in this JVM on the project folder [dir], as `./launcher` does, and returns what it printed. */
fun runIde(dir: Path, vararg args: String, body: (StandInIde) -> Unit = { it.run() }): String {
  val out = ByteArrayOutputStream()
  val old = System.out
  // Output is captured only until body and exit finish. System.out is restored even if either
  // throws.
  System.setOut(PrintStream(out, true))
  try {
    val ide = StandInIde(dir, Options(listOf(dir.toString(), *args)))
    try { body(ide) } finally { ide.exit() }
  } finally { System.setOut(old) }
  return out.toString()
}
