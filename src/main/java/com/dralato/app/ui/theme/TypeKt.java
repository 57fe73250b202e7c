package com.dralato.app.ui.theme;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.SystemFontFamily;
import androidx.compose.ui.unit.TextUnitKt;

public final class TypeKt {
    private static final Typography Typography;

    static {
        SystemFontFamily systemFontFamily = FontFamily.Companion.getDefault();
        FontWeight normal = FontWeight.Companion.getNormal();
        long sp = TextUnitKt.getSp(16);
        long sp2 = TextUnitKt.getSp(24);
        long sp3 = TextUnitKt.getSp(0.5d);
        // Body style at 16sp, 24sp line height and 0.5sp letter spacing, using the default system
        // font at normal weight. The large int is the Compose default-argument mask.
        TextStyle textStyle = new TextStyle(0L, sp, normal, null, null, systemFontFamily, null, sp3, null, null, null, 0L, null, null, null, null, null, sp2, null, null, null, null, null, null, 16645977, null);
        // Only the tenth slot, bodyLarge, is set; the mask 32255 keeps Material 3 defaults for
        // every other style.
        Typography = new Typography(null, null, null, null, null, null, null, null, null, textStyle, null, null, null, null, null, 32255, null);
    }

    public static final Typography getTypography() {
        return Typography;
    }
}
