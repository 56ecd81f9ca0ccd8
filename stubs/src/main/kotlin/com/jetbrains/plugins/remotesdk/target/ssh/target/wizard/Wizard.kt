// Stand-in for the host IDE's API of package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard, written from this project's calls.
package com.jetbrains.plugins.remotesdk.target.ssh.target.wizard

import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.openapi.project.Project

class SshTargetWizardModel(val project: Project, val configuration: TargetEnvironmentConfiguration) {
  var languageType: LanguageRuntimeType<*>? = null
  var customToolConfiguration: Boolean = false
}

/**
 * Each step only passes a title on, whereas the host's steps build forms from the model.
 */
class SshTargetConnectionStep(val model: SshTargetWizardModel, val helpId: String) : AbstractWizardStepEx("Connection")
class SshTargetAuthStep(val model: SshTargetWizardModel, val helpId: String) : AbstractWizardStepEx("Authentication")
class SshTargetIntrospectionStep(val model: SshTargetWizardModel, val helpId: String) : AbstractWizardStepEx("Introspection")
class SshConfigureCustomToolStep(val model: SshTargetWizardModel, val helpId: String) : AbstractWizardStepEx("Custom tool")
