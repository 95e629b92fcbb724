package app.util.flags;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one global mutable flag, enabled, which starts false and is shared by every caller;
 * INSTANCE carries no state of its own.
 */
public final class FeatureFlags {

    @NotNull
    public static final FeatureFlags INSTANCE = new FeatureFlags();

    public static boolean enabled;
}
