// Stand-in for the host IDE's API of package com.intellij.util.io, written from this project's calls.
package com.intellij.util.io

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/** Deletes the file; a directory with its content when [recursively]. */
fun Path.delete(recursively: Boolean = true) {
  if (recursively && isDirectory()) listDirectoryEntries().forEach { it.delete(true) }
  deleteIfExists()
}

/** K-sortable unique ids: 4 bytes of seconds since 2014-05-13 and 16 random bytes, as 27 base-62 characters. */
object Ksuid {
  private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
  private val random = SecureRandom()

  @JvmStatic fun generate(): String {
    val bytes = ByteBuffer.allocate(20).putInt((System.currentTimeMillis() / 1000 - 1_400_000_000L).toInt())
      .put(ByteArray(16).also { random.nextBytes(it) }).array()
    var n = BigInteger(1, bytes)
    val out = StringBuilder()
    val base = BigInteger.valueOf(62)
    repeat(27) { val (q, r) = n.divideAndRemainder(base); out.append(ALPHABET[r.toInt()]); n = q }
    return out.reverse().toString()
  }
}
