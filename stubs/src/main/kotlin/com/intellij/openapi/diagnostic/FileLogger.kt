// Stand-in for the host IDE's API of package com.intellij.openapi.diagnostic, written from this project's calls.
package com.intellij.openapi.diagnostic

import java.lang.invoke.MethodHandles

/** The logger of the calling file's class. */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
