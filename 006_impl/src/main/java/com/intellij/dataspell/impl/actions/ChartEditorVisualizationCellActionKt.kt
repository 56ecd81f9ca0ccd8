/*
 * Holds a module-internal logger named after the class that declares it.
 */
package com.intellij.dataspell.impl.actions

import com.intellij.openapi.diagnostic.Logger
import java.lang.invoke.MethodHandles

internal val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
