/*
 * Gives an SSH target request the remote location of the Python helpers, resolving that path and
 * uploading the helpers at most once per SSH session key for as long as the cache entries live.
 * Two caches in the companion object are shared by every instance and keyed by the session key:
 * one holds the resolved path and the other marks sessions already uploaded to.
 * preparePyCharmHelpers fills in the path first, then uploads, then wraps the path in
 * single-directory mappings, and it must run on a background thread.
 */
package com.intellij.python.remoteInterpreter.target

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.value.TargetEnvironmentFunctions
import com.intellij.python.community.execService.impl.processLaunchers.measureUploadTime
import com.intellij.python.remoteInterpreter.PyHelpersUpload
import com.intellij.remote.RemoteCredentials
import com.intellij.remote.RemoteSdkProperties
import com.intellij.ssh.SshSessionKey
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil
import com.jetbrains.plugins.remotesdk.transport.SshConnectionServiceUtil
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import com.jetbrains.python.run.target.singleDirectoryPythonHelpersMappings
import com.jetbrains.python.run.target.PythonHelpersMappings
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration

internal class HelpersAwareSshTargetEnvironmentRequest(
    override val targetEnvironmentRequest: TargetEnvironmentRequest,
    private val remoteCredentials: RemoteCredentials,
    private val remoteSdkProperties: RemoteSdkProperties,
) : HelpersAwareTargetEnvironmentRequest {

  @RequiresBackgroundThread
  override fun preparePyCharmHelpers(): PythonHelpersMappings {
    val key = SshConnectionServiceUtil.remoteCredentialsToSessionKey(remoteCredentials)
    // Locking the path cache makes concurrent requests for the same session wait for one
    // resolution. The connection test only runs when the SDK properties have no path yet.
    synchronized(helpersPathCache) {
      if (remoteSdkProperties.helpersPath == null) {
        // On a cache miss, get runs the loader and stores its result, so a second SDK on the same
        // session reuses the path without testing the connection again.
        remoteSdkProperties.helpersPath = helpersPathCache.get(key) {
          RemoteSdkUtil.testConnectionAndEnsureHelpersPath(null, remoteCredentials, null, remoteSdkProperties.defaultHelpersName)
        }
      }
    }

    val pyHelpersPath = remoteSdkProperties.helpersPath

    // This lock covers the whole upload cache, so uploads to different sessions also run one after
    // another. A caller that was waiting then finds the marker and skips its own upload.
    synchronized(cache) {
      if (cache.getIfPresent(key) == null) {
        measureUploadTime(
          {
            // get() blocks until the upload ends. If it throws, the put below is skipped, so the
            // next call tries the upload again.
            PyHelpersUpload.uploadAllHelpers(null, null, remoteCredentials, remoteSdkProperties, false).get()
          },
          { "HelpersAwareSshTargetEnvironmentRequest to $pyHelpersPath" }
        )

        // The marker expires 5 minutes after it is written, which forces a fresh upload for the
        // session after that.
        cache.put(key, Unit)
      }
    }

    val pyHelpersPathFun = TargetEnvironmentFunctions.constantExplicit(pyHelpersPath)
    return singleDirectoryPythonHelpersMappings(pyHelpersPathFun)
  }

  private companion object {
    // SSH sessions to which the helpers have already been uploaded
    @JvmField
    val cache: Cache<SshSessionKey, Unit> = Caffeine.newBuilder()
      .maximumSize(10)
      .expireAfterAccess(5.minutes.toJavaDuration())
      .expireAfterWrite(5.minutes.toJavaDuration()).build<SshSessionKey, Unit>()

    // Remote helpers path resolved for each SSH session
    @JvmField
    val helpersPathCache: Cache<SshSessionKey, String> = Caffeine.newBuilder()
      .maximumSize(10)
      .expireAfterAccess(5.minutes.toJavaDuration())
      .expireAfterWrite(5.minutes.toJavaDuration()).build<SshSessionKey, String>()
  }
}
