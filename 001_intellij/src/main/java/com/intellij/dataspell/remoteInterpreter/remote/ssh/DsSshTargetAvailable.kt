/*
 * Reports every Python target environment factory as available except
 * PySshTargetEnvironmentFactory and its subclasses.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.python.remoteInterpreter.PySshTargetEnvironmentFactory
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory

internal class DsSshTargetAvailable : PythonInterpreterTargetEnvironmentFactory.Available {
  override fun isAvailable(factory: PythonInterpreterTargetEnvironmentFactory): Boolean {
    return factory !is PySshTargetEnvironmentFactory
  }
}
