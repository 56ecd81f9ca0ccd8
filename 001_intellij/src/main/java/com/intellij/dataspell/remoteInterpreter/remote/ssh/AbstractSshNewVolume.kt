/*
 * A volume for both upload and download that joins its target root and a relative path with
 * exactly one slash, e.g. "/srv/" plus "/a/b" gives "/srv/a/b".
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

import com.intellij.execution.target.TargetEnvironment
import java.nio.file.Path

abstract class AbstractSshNewVolume(
    override val localRoot: Path,
    override val targetRoot: String
) : TargetEnvironment.UploadableVolume, TargetEnvironment.DownloadableVolume {
    override fun resolveTargetPath(relativePath: String): String = buildString {
        append(targetRoot.trimEnd('/'))
        append('/')
        append(relativePath.trimStart('/'))
    }
}
