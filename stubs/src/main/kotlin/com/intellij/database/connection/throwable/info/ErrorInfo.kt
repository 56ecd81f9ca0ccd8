// Stand-in for the host IDE's API of package com.intellij.database.connection.throwable.info, written from this project's calls.
package com.intellij.database.connection.throwable.info

class ErrorInfo(val message: String, val throwable: Throwable? = null)
