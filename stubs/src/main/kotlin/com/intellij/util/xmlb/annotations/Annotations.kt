// Stand-in for the host IDE's API of package com.intellij.util.xmlb.annotations, written from this project's calls.
package com.intellij.util.xmlb.annotations

/**
 * Unlike the host's annotations, these take no arguments, such as a name for the attribute.
 */
annotation class Attribute
annotation class XCollection
