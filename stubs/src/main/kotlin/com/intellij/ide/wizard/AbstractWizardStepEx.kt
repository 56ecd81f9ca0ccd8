// Stand-in for the host IDE's API of package com.intellij.ide.wizard, written from this project's calls.
package com.intellij.ide.wizard

abstract class AbstractWizardStepEx(val title: String)
