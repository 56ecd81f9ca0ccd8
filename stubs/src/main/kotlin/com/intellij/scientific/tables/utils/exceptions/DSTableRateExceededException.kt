// Stand-in for the host IDE's API of package com.intellij.scientific.tables.utils.exceptions, written from this project's calls.
package com.intellij.scientific.tables.utils.exceptions

/** The process refused a slice as too large. */
class DSTableRateExceededException(message: String) : RuntimeException(message)
