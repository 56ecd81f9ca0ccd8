/*
 * Sealed root for attached items, so when expressions over it stay exhaustive.
 */
package com.intellij.dataspell.impl.data

sealed interface Descriptor
