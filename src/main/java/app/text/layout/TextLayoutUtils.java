package app.text.layout;

import android.text.TextUtils;

import java.util.Locale;

public abstract class TextLayoutUtils {
    /**
     * Returns View.LAYOUT_DIRECTION_LTR or View.LAYOUT_DIRECTION_RTL for the locale.
     */
    public static int getLayoutDirectionFromLocale(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
