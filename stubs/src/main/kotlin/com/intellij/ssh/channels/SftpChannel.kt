// Stand-in for the host IDE's API of package com.intellij.ssh.channels, written from this project's calls.
package com.intellij.ssh.channels

import com.intellij.ssh.sftpError
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.sftp.FileAttributes
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPException
import java.io.InputStream
import java.io.OutputStream
import java.util.EnumSet

val FileAttributes.isDir: Boolean get() = type == FileMode.Type.DIRECTORY

/** An SFTP channel over its own SSH connection; SFTP errors come as SftpChannelException with their status code. */
class SftpChannel internal constructor(private val client: SSHClient) : AutoCloseable {
  class FileInfo(val name: String, val path: String, val attrs: FileAttributes)

  internal val sftp: SFTPClient = client.newSFTPClient()

  val isConnected: Boolean get() = client.isConnected

  internal fun <T> sftpCall(block: () -> T): T = try { block() } catch (e: SFTPException) { throw sftpError(e) }

  fun ls(path: String): List<FileInfo> = sftpCall {
    sftp.ls(path).filter { it.name != "." && it.name != ".." }.map { FileInfo(it.name, it.path, it.attributes) }
  }

  fun rm(path: String) = sftpCall { sftp.rm(path) }

  fun rmdir(path: String) = sftpCall { sftp.rmdir(path) }

  fun rename(oldPath: String, newPath: String) = sftpCall { sftp.rename(oldPath, newPath) }

  fun inputStream(path: String): InputStream = sftpCall {
    val file = sftp.open(path, EnumSet.of(OpenMode.READ))
    object : InputStream() {
      val stream = file.RemoteFileInputStream()
      override fun read() = stream.read()
      override fun read(b: ByteArray, off: Int, len: Int) = stream.read(b, off, len)
      override fun close() { stream.close(); file.close() }
    }
  }

  fun outputStream(path: String, append: Boolean): OutputStream = sftpCall {
    val file = sftp.open(path, if (append) EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.APPEND)
                               else EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC))
    val offset = if (append) file.length() else 0L
    object : OutputStream() {
      val stream = file.RemoteFileOutputStream(offset)
      override fun write(b: Int) = stream.write(b)
      override fun write(b: ByteArray, off: Int, len: Int) = stream.write(b, off, len)
      override fun close() { stream.close(); file.close() }
    }
  }

  /** Downloads the remote file to the local path, or the remote folder's content into the local folder. */
  fun downloadFileOrDir(remotePath: String, localPath: String): Unit = sftpCall {
    if (sftp.stat(remotePath).type != FileMode.Type.DIRECTORY) return@sftpCall sftp.get(remotePath, localPath)
    java.nio.file.Files.createDirectories(java.nio.file.Path.of(localPath))
    for (child in ls(remotePath)) downloadFileOrDir("${remotePath.trimEnd('/')}/${child.name}", java.nio.file.Path.of(localPath, child.name).toString())
  }

  override fun close() { runCatching { sftp.close() }; client.disconnect() }
}
