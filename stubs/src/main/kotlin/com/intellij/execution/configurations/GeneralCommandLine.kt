// Stand-in for the host IDE's API of package com.intellij.execution.configurations, written from this project's calls.
package com.intellij.execution.configurations

class GeneralCommandLine(vararg command: String) {
  val command: List<String> = command.toList()
  fun createProcess(): Process = ProcessBuilder(command).start()
  override fun toString() = command.joinToString(" ")
}
