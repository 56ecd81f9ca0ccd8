/*
 * Declares one file-private integer constant named SFTP_FAILURE, visible only here.
 */
package com.intellij.dataspell.remoteInterpreter.remote.ssh

private const val SFTP_FAILURE = 4
