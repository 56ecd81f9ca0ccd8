/*
 * Handles SSH remote environment requests when upload roots are mapped by replacing them with a
 * helpers-aware SSH request. mapUploadRootsImpl does not use localDirs or workingDirToDownload and
 * always returns an upload info for the adjusted request.
 */
package com.intellij.python.remoteInterpreter.target

import com.intellij.python.community.execService.impl.TargetEnvironmentRequestHandler
import com.intellij.python.remoteInterpreter.createSshRequest
import com.jetbrains.python.sdk.flavors.PyFlavorAndData
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshRemoteEnvironmentRequest
import com.jetbrains.python.sdk.flavors.PyFlavorData
import com.jetbrains.python.sdk.flavors.VirtualEnvSdkFlavor
import com.jetbrains.python.target.PyTargetAwareAdditionalData
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HelpersAwareSshTargetEnvironmentRequestHandler :
  TargetEnvironmentRequestHandler<SshRemoteEnvironmentRequest>(SshRemoteEnvironmentRequest::class.java) {

  override suspend fun mapUploadRootsImpl(
    request: SshRemoteEnvironmentRequest,
    localDirs: Set<Path>,
    workingDirToDownload: Path?,
  ): UploadInfo? = withContext(Dispatchers.Default) {
    // Virtualenv flavor with empty flavor data is paired with the request's own target
    // configuration, so createSshRequest sees the same target as the incoming request.
    val pythonHelperMappings = PyTargetAwareAdditionalData(
      PyFlavorAndData(
        data = PyFlavorData.Empty,
        flavor = VirtualEnvSdkFlavor.getInstance()
      )
    ).apply { targetEnvironmentConfiguration = request.configuration }

    val adjustedRequest = createSshRequest(request, pythonHelperMappings)

    UploadInfo(adjustedRequest)
  }
}
