/*
 * Defines an SSH target type that reuses the standard SSH target pieces. Its settings page is
 * SshTargetConfigurable, and remote file browsing and the volume contribution UI come from a fresh
 * SshTargetType. The new-target wizard has four SSH steps built on one shared
 * SshTargetWizardModel. Subclasses supply the display name, default and duplicated configurations,
 * and the environment request, while each configuration is its own persisted state.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.target.BrowsableTargetEnvironmentType
import com.intellij.execution.target.CustomToolLanguageRuntimeType
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetBrowserHints
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.icons.AllIcons
import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.util.NlsContexts
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetConfigurable
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetType
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshConfigureCustomToolStep
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetAuthStep
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetConnectionStep
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetIntrospectionStep
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetWizardModel
import java.awt.Component
import java.awt.event.ActionListener
import java.util.function.Supplier
import javax.swing.Icon

abstract class AbstractSshNewTargetType<C : AbstractSshNewTargetEnvironmentConfiguration<C>>(id: String) :
    TargetEnvironmentType<C>(id), BrowsableTargetEnvironmentType {
    override val icon: Icon = AllIcons.Debugger.Console


    override val helpTopic: String? = null

    abstract override val displayName: String

    abstract override fun createEnvironmentRequest(project: Project?, config: C): TargetEnvironmentRequest

    /**
     * The default language and parent configurable are ignored; every config gets the same SSH
     * settings page.
     */
    override fun createConfigurable(
        project: Project,
        config: C,
        defaultLanguage: LanguageRuntimeType<*>?,
        parentConfigurable: Configurable?,
    ): Configurable {
        return SshTargetConfigurable(project, config, false)
    }

    abstract override fun createDefaultConfig(): C

    abstract override fun duplicateConfig(config: C): C

    /**
     * The configuration object is itself the persistent state, so saving and loading act on it
     * directly.
     */
    override fun createSerializer(config: C): PersistentStateComponent<*> {
        return config
    }

    override fun <T : Component> createBrowser(
        project: Project,
        @NlsContexts.DialogTitle title: String,
        textComponentAccessor: TextComponentAccessor<T>,
        component: T,
        configurationSupplier: Supplier<out TargetEnvironmentConfiguration>,
        targetBrowserHints: TargetBrowserHints,
    ): ActionListener {
        // A new SshTargetType is made per call, so browsing works exactly as for a plain SSH
        // target with the given configuration supplier.
        return SshTargetType().createBrowser(
            project,
            title,
            textComponentAccessor,
            component,
            configurationSupplier,
            targetBrowserHints
        )
    }

    override fun initializeNewlyCreated(config: C) = Unit

    /**
     * This returns true for every project and runtime type, so the wizard is always offered;
     * createStepsForNewWizard then narrows which runtimes are accepted.
     */
    override fun providesNewWizard(project: Project, runtimeType: LanguageRuntimeType<*>?): Boolean {
        return true
    }

    override fun createStepsForNewWizard(
        project: Project,
        configToConfigure: C,
        runtimeType: LanguageRuntimeType<*>?,
    ): List<AbstractWizardStepEx> {
        // Any runtime type other than a custom tool type, null included, fails here with
        // IllegalArgumentException before a model is built.
        require(runtimeType is CustomToolLanguageRuntimeType)

        // All four steps get this one model and the same help id, in the order connection,
        // authentication, introspection and tool setup.
        val model = SshTargetWizardModel(project, configToConfigure)
        model.languageType = runtimeType
        model.customToolConfiguration = true
        val helpId = "add_interpreter_ssh"
        return listOf(
            SshTargetConnectionStep(model, helpId),
            SshTargetAuthStep(model, helpId),
            SshTargetIntrospectionStep(model, helpId),
            SshConfigureCustomToolStep(model, helpId)
        )
    }

    override fun createVolumeContributionUI(): TargetEnvironmentType.TargetSpecificVolumeContributionUI? {
        return SshTargetType().createVolumeContributionUI()
    }
}
