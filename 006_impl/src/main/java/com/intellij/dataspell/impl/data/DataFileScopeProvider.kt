/*
 * Provides one custom search scope that holds exactly the files attached to the project's
 * DataSpell workspace context. The scope list is built once per provider, while membership is
 * checked against the service on every query.
 */
package com.intellij.dataspell.impl.data

import com.intellij.dataspell.impl.DataSpellImplBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.scope.packageSet.AbstractPackageSet
import com.intellij.psi.search.scope.packageSet.CustomScopesProvider
import com.intellij.psi.search.scope.packageSet.NamedScope
import com.intellij.psi.search.scope.packageSet.NamedScopesHolder

import icons.DatabaseIcons

class DataFileScopeProvider : CustomScopesProvider {

    private val scopes: List<NamedScope> = listOf(
        NamedScope("dataFiles", DataSpellImplBundle.messagePointer("data.files.scope.text"), DatabaseIcons.Table, DataFilesSet)
    )

    override fun getCustomScopes(): List<NamedScope> = scopes

    object DataFilesSet : AbstractPackageSet("dataFiles") {
        override fun contains(file: VirtualFile, project: Project, holder: NamedScopesHolder?): Boolean {
            val url = file.url
            // A linear scan over the attached files runs on each call, and files are matched by
            // URL string rather than by VirtualFile identity.
            return DataSpellWorkspaceContextService.getInstance(project).files.any {
                it.filePointer.url == url
            }
        }
    }
}
