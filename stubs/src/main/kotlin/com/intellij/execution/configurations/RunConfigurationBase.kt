// Stand-in for the host IDE's API of package com.intellij.execution.configurations, written from this project's calls.
package com.intellij.execution.configurations

abstract class RunConfigurationBase<T>(val name: String)
