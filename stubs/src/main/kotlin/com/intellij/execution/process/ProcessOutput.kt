// Stand-in for the host IDE's API of package com.intellij.execution.process, written from this project's calls.
package com.intellij.execution.process

/** What a finished process printed and its exit code. */
class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean = false)
