// Stand-in for the host IDE's API of package com.intellij.ssh, written from this project's calls.
// SSH and SFTP run for real through sshj against the server that the project's SSH configuration names.
package com.intellij.ssh

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.channels.SftpChannel
import com.intellij.ssh.process.SshProcess
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.Parameters
import net.schmizz.sshj.connection.channel.forwarded.RemotePortForwarder
import net.schmizz.sshj.connection.channel.forwarded.SocketForwardingConnectListener
import net.schmizz.sshj.sftp.SFTPException
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** An SFTP error with its status code (2: no such file, 4: failure). */
open class SftpChannelException(message: String, val code: Int, cause: Throwable? = null) : IOException(message, cause)

class SftpChannelNoSuchFileException(message: String, cause: Throwable? = null) : SftpChannelException(message, 2, cause)

internal fun sftpError(e: SFTPException): SftpChannelException =
  if (e.statusCode.code == 2) SftpChannelNoSuchFileException(e.message ?: "no such file", e)
  else SftpChannelException(e.message ?: "SFTP error", e.statusCode.code, e)

data class SshSessionKey(val host: String, val port: Int, val userName: String)

/** One SSH connection with the tunnels added to it. */
class SshSession internal constructor(internal val client: SSHClient) : AutoCloseable {
  private val localTunnels = ConcurrentHashMap<Int, ServerSocket>()
  private val remoteTunnels = ConcurrentHashMap<Int, RemotePortForwarder.Forward>()

  fun addLocalTunnel(localPort: Int, host: String, remotePort: Int) {
    val socket = ServerSocket()
    socket.reuseAddress = true
    socket.bind(InetSocketAddress("127.0.0.1", localPort))
    localTunnels[socket.localPort] = socket
    val forwarder = client.newLocalPortForwarder(Parameters("127.0.0.1", socket.localPort, host, remotePort), socket)
    thread(isDaemon = true, name = "ssh tunnel ${socket.localPort}") { runCatching { forwarder.listen() } }
  }

  fun addLocalTunnelWithRandomLocalPort(host: String, remotePort: Int): Int {
    val port = ServerSocket(0).use { it.localPort }
    addLocalTunnel(port, host, remotePort)
    return port
  }

  fun addRemoteTunnel(localPort: Int, host: String, remotePort: Int) {
    val forward = client.remotePortForwarder.bind(RemotePortForwarder.Forward(host, remotePort),
                                                  SocketForwardingConnectListener(InetSocketAddress("127.0.0.1", localPort)))
    remoteTunnels[forward.port] = forward
  }

  fun addRemoteTunnelWithRandomRemotePort(host: String, localPort: Int): Int {
    val forward = client.remotePortForwarder.bind(RemotePortForwarder.Forward(host, 0),
                                                  SocketForwardingConnectListener(InetSocketAddress("127.0.0.1", localPort)))
    remoteTunnels[forward.port] = forward
    return forward.port
  }

  fun removeLocalTunnel(localPort: Int) { localTunnels.remove(localPort)?.close() }

  fun removeRemoteTunnel(remotePort: Int) { remoteTunnels.remove(remotePort)?.let { client.remotePortForwarder.cancel(it) } }

  override fun close() = client.disconnect()
}

class ConnectionBuilder internal constructor(private val credentials: RemoteCredentials) {
  internal fun client(): SSHClient = SSHClient().apply {
    addHostKeyVerifier(PromiscuousVerifier())
    connect(credentials.host, credentials.port)
    authPublickey(credentials.userName, loadKeys(credentials.privateKeyFile ?: error("no private key for ${credentials.userName}@${credentials.host}")))
  }

  fun connect(): SshSession = SshSession(client())

  fun openFailSafeSftpChannel(): SftpChannel = SftpChannel(client())
}

fun RemoteCredentials.connectionBuilder(project: Project? = null, indicator: ProgressIndicator? = null): ConnectionBuilder = ConnectionBuilder(this)

class SshProcessBuilder internal constructor(private val builder: ConnectionBuilder, private val commandLine: GeneralCommandLine) {
  private var pty = false

  fun withAllocatePty(allocate: Boolean): SshProcessBuilder = apply { pty = allocate }

  /** Runs the command line in a shell on the server: its working directory and environment, then the words quoted. */
  fun start(): SshProcess {
    fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"
    val env = commandLine.environment.entries.joinToString(" ") { quote("${it.key}=${it.value}") }
    val command = listOfNotNull(commandLine.workDirectory?.let { "cd ${quote(it)} &&" }, "exec", if (env.isEmpty()) null else "env $env",
                                commandLine.command.joinToString(" ") { quote(it) }).joinToString(" ")
    val session = builder.connect()
    val channel = session.client.startSession()
    if (pty) channel.allocateDefaultPTY()
    return SshProcess(session, channel.exec(command))
  }
}

fun ConnectionBuilder.processBuilder(commandLine: GeneralCommandLine): SshProcessBuilder = SshProcessBuilder(this, commandLine)
