/*
 * An attached file identified by its pointer, with equality and hashing generated by the data
 * class.
 */
package com.intellij.dataspell.impl.data

import com.intellij.openapi.vfs.pointers.VirtualFilePointer

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class FileDescriptor(val filePointer: VirtualFilePointer) : Descriptor
