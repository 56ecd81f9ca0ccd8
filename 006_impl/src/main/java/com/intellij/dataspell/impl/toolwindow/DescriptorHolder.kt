/*
 * Common contract for tree elements that carry a data descriptor.
 */
package com.intellij.dataspell.impl.toolwindow

import com.intellij.dataspell.impl.data.Descriptor

sealed interface DescriptorHolder {
    val descriptor: Descriptor
}
