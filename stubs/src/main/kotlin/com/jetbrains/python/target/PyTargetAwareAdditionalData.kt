// Stand-in for the host IDE's API of package com.jetbrains.python.target, written from this project's calls.
package com.jetbrains.python.target

import com.intellij.execution.target.TargetBasedSdkAdditionalData
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.projectRoots.SdkAdditionalData
import com.intellij.remote.RemoteSdkProperties
import com.jetbrains.python.sdk.flavors.PyFlavorAndData

/** A Python SDK on a target: the target configuration and the interpreter's path there. */
class PyTargetAwareAdditionalData(val flavorAndData: PyFlavorAndData<*, *>) : SdkAdditionalData, RemoteSdkProperties, TargetBasedSdkAdditionalData {
  override var targetEnvironmentConfiguration: TargetEnvironmentConfiguration? = null
  var interpreterPath: String? = null
  var isRunAsRootViaSudo: Boolean = false
  override var helpersPath: String? = null
  override val defaultHelpersName: String? = ".python_helpers"
}
