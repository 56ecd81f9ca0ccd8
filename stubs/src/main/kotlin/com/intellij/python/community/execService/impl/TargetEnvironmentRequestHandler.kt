// Stand-in for the host IDE's API of package com.intellij.python.community.execService.impl, written from this project's calls.
package com.intellij.python.community.execService.impl

import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import java.nio.file.Path

/** Maps the upload roots of the requests of one class before a process runs. */
abstract class TargetEnvironmentRequestHandler<T : TargetEnvironmentRequest>(private val requestClass: Class<T>) {
  class UploadInfo(val request: HelpersAwareTargetEnvironmentRequest)

  protected abstract suspend fun mapUploadRootsImpl(request: T, localDirs: Set<Path>, workingDirToDownload: Path?): UploadInfo?

  suspend fun mapUploadRoots(request: TargetEnvironmentRequest, localDirs: Set<Path>, workingDirToDownload: Path?): UploadInfo? =
    if (requestClass.isInstance(request)) mapUploadRootsImpl(requestClass.cast(request), localDirs, workingDirToDownload) else null

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<TargetEnvironmentRequestHandler<*>>("Pythonid.targetEnvironmentRequestHandler")
  }
}
