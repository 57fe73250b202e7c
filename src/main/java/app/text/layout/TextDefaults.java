package app.text.layout;

import java.util.Locale;

public abstract class TextDefaults {
    /**
     * Fixed at 0 by the static initializer and never reassigned.
     */
    public static final int defaultValue;

    static {
        defaultValue = 0;
        new Locale("", "");
    }
}
