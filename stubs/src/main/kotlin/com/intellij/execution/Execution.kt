// Stand-in for the host IDE's API of package com.intellij.execution, written from this project's calls.
package com.intellij.execution

enum class Platform { UNIX, WINDOWS }

open class ExecutionException(message: String, cause: Throwable? = null) : Exception(message, cause)
