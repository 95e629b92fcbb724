package app.ui.defaults;

import org.jetbrains.annotations.NotNull;

/**
 * Exposes one shared, empty Placeholder instance as a static constant.
 */
public final class PaintDefaults {

    @NotNull
    public static final Placeholder DEFAULTS = new Placeholder();

    public static final class Placeholder {
    }

}
