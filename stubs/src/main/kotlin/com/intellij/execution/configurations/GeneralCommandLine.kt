// Stand-in for the host IDE's API of package com.intellij.execution.configurations, written from this project's calls.
package com.intellij.execution.configurations

class GeneralCommandLine(command: List<String>) {
  constructor(vararg command: String) : this(command.toList())

  val command: List<String> = command.toList()
  var workDirectory: String? = null
    private set
  val environment = linkedMapOf<String, String>()

  fun setWorkDirectory(path: String?) { workDirectory = path }
  fun withEnvironment(env: Map<String, String>): GeneralCommandLine = apply { environment.putAll(env) }
  /**
   * Work directory and environment are ignored here, unlike the IDE's, which applies both.
   */
  fun createProcess(): Process = ProcessBuilder(command).start()
  override fun toString() = command.joinToString(" ")
}
