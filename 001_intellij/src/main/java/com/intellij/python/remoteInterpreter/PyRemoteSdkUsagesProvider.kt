/*
 * Reports which remote connection or target configuration classes the Python SDKs use, so the
 * remote-SDK machinery can count Python among their users.
 */
package com.intellij.python.remoteInterpreter

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteSdkAdditionalData
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.plugins.remotesdk.RemoteSdkUsagesProvider
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import com.jetbrains.python.target.PyTargetAwareAdditionalData

internal class PyRemoteSdkUsagesProvider: RemoteSdkUsagesProvider() {
  override fun getLanguage(): Language = PythonLanguage.getInstance()

  /**
   * Returns an empty list whenever a project is given. The application-wide call yields one class
   * per Python SDK, and mapNotNull drops SDKs that have no remote data.
   */
  override fun getRemoteSdkTypes(project: Project?): List<Class<*>> =
    if (project != null) ContainerUtil.emptyList()
    else PythonSdkUtil.getAllSdks().mapNotNull { sdk ->
      val data = sdk.sdkAdditionalData
      // Target-aware data takes precedence over the legacy connection type.
      if (data is PyTargetAwareAdditionalData) {
        data.targetEnvironmentConfiguration?.javaClass
      } else {
        (data as? RemoteSdkAdditionalData)?.remoteConnectionType?.javaClass
      }
    }
}
