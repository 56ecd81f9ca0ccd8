// Stand-in for the host IDE's API of package com.intellij.remote, written from this project's calls.
package com.intellij.remote

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkAdditionalData
import org.jetbrains.concurrency.Promise
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

/**
 * These credentials carry only host, port, user name and key file, while the platform's
 * RemoteCredentials also has getters for the password and passphrase.
 */
interface RemoteCredentials {
  val host: String
  val port: Int
  val userName: String
  val privateKeyFile: String?
}

open class RemoteCredentialsHolder(override val host: String, override val port: Int, override val userName: String,
                                   override val privateKeyFile: String?) : RemoteCredentials

class WebDeploymentCredentialsHolder(val webServerConfigId: String)

class RemoteConnectionCredentialsWrapper(val credentials: Any?)

/** A kind of connection a legacy remote SDK is made with. */
abstract class CredentialsType(val name: String) {
  override fun toString() = name
}

interface RemoteSdkProperties {
  var helpersPath: String?
  val defaultHelpersName: String?
}

interface RemoteSdkAdditionalData : SdkAdditionalData, RemoteSdkProperties {
  val remoteConnectionType: CredentialsType
}

object RemoteSdks {
  @JvmStatic fun isBasedOnCredentialsType(sdk: Sdk, type: CredentialsType): Boolean =
    (sdk.sdkAdditionalData as? RemoteSdkAdditionalData)?.remoteConnectionType == type
}

abstract class RemoteProcess : Process()

/** A process that is still being started: each call waits for it. */
class DeferredRemoteProcess(private val promise: Promise<RemoteProcess>) : RemoteProcess() {
  private val process: RemoteProcess get() = promise.blockingGet(Int.MAX_VALUE, TimeUnit.SECONDS)!!
  override fun getOutputStream(): OutputStream = process.outputStream
  override fun getInputStream(): InputStream = process.inputStream
  override fun getErrorStream(): InputStream = process.errorStream
  override fun waitFor(): Int = process.waitFor()
  override fun exitValue(): Int = process.exitValue()
  override fun destroy() = process.destroy()
}
