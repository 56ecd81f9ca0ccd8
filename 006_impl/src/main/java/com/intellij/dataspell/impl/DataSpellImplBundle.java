/*
 * Resolves localized text for keys of the messages.DataSpellImplBundle resource bundle through one
 * DynamicBundle shared by all calls; message returns the text at once, while messagePointer
 * returns a supplier for callers that need the text later.
 */
package com.intellij.dataspell.impl;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class DataSpellImplBundle {
    @NonNls
    private static final String BUNDLE = "messages.DataSpellImplBundle";
    /**
     * Created once when the class initializes and reused by both lookup methods.
     */
    private static final DynamicBundle INSTANCE = new DynamicBundle(DataSpellImplBundle.class, BUNDLE);

    private DataSpellImplBundle() {
    }

    public static @NotNull
    @Nls String message(@PropertyKey(resourceBundle = BUNDLE) @NotNull String key, Object @NotNull ... params) {
        return INSTANCE.getMessage(key, params);
    }

    public static @NotNull Supplier<@Nls String> messagePointer(@PropertyKey(resourceBundle = BUNDLE) @NotNull String key, Object @NotNull ... params) {
        return INSTANCE.getLazyMessage(key, params);
    }
}
