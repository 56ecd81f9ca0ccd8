/*
 * Provides one application-wide coroutine scope, obtained through forApp. Disposing the service
 * cancels the scope and every coroutine launched in it.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Application-level coroutine scope that is cancelled when the service is disposed.
 */
@Service
class DsRemoteInterpreterDisposable private constructor() : Disposable, CoroutineScope {
  companion object {
    @JvmStatic
    fun forApp(): DsRemoteInterpreterDisposable {
      return ApplicationManager.getApplication().service<DsRemoteInterpreterDisposable>()
    }
  }

  /**
   * SupervisorJob keeps one failing child from cancelling the scope or its other children. The
   * coroutine name identifies these coroutines in debugging.
   */
  override val coroutineContext =
    SupervisorJob() + CoroutineName(javaClass.simpleName)

  override fun dispose() {
    cancel("Disposed ${javaClass.simpleName}")
  }
}
