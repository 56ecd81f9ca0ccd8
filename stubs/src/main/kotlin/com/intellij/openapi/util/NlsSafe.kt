// Stand-in for the host IDE's API of package com.intellij.openapi.util, written from this project's calls.
package com.intellij.openapi.util

/** Marks text that needs no translation. */
annotation class NlsSafe
