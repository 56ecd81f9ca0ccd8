// Stand-in for the host IDE's API of package com.intellij.execution.configuration, written from this project's calls.
package com.intellij.execution.configuration

import com.intellij.execution.configurations.RunConfigurationBase

abstract class AbstractRunConfiguration(name: String) : RunConfigurationBase<Any>(name)
