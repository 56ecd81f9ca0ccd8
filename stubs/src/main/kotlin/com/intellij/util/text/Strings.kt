// Stand-in for the host IDE's API of package com.intellij.util.text, written from this project's calls.
package com.intellij.util.text

fun String?.nullize(): String? = if (isNullOrEmpty()) null else this
