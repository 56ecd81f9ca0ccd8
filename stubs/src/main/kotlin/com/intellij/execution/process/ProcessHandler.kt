// Stand-in for the host IDE's API of package com.intellij.execution.process, written from this project's calls.
package com.intellij.execution.process

import java.nio.charset.Charset
import kotlin.concurrent.thread

/** Reads a process's output as text lines and hands them to the listeners ("stdout" or "stderr"). */
open class ProcessHandler(val process: Process, val charset: Charset = Charsets.UTF_8) {
  val listeners = mutableListOf<(kind: String, line: String) -> Unit>()
  private val readers = mutableListOf<Thread>()

  fun startNotify() {
    for ((kind, stream) in listOf("stdout" to process.inputStream, "stderr" to process.errorStream)) {
      readers += thread(isDaemon = true) { stream.bufferedReader(charset).forEachLine { line -> listeners.forEach { it(kind, line) } } }
    }
  }

  /** Waits for the output to end and the process to exit; returns the exit code. */
  fun waitFor(): Int {
    readers.forEach { it.join() }
    return process.waitFor()
  }
}
