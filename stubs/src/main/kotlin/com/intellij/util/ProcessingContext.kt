// Stand-in for the host IDE's API of package com.intellij.util, written from this project's calls.
package com.intellij.util

/**
 * Holds nothing here; the host's carries keyed values.
 */
class ProcessingContext
