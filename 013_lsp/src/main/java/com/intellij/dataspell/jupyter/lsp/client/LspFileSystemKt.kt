/*
 * Finds the common leading characters of two paths' string forms, character by character, so /a/bc
 * and /a/bd give the path /a/b, or null when the strings share nothing.
 */
@file:JvmName("LspFileSystemKt")

package com.intellij.dataspell.jupyter.lsp.client

import java.nio.file.Path
import java.nio.file.Paths

private fun largestCommonPrefix(str1: String, str2: String): String {
    var index = 0
    val minLength = Math.min(str1.length, str2.length)

    while (index < minLength && str1[index] == str2[index]) {
        index++
    }

    return str1.substring(0, index)
}

private fun commonPrefixPath(path1: Path, path2: Path): Path? {
    val prefix = largestCommonPrefix(path1.toString(), path2.toString())
    return if (prefix == "") null
    else Paths.get(prefix)
}
