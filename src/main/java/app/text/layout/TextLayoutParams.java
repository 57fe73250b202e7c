package app.text.layout;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import hashing.HashUtils;
import platform.ApiHelper;

/**
 * Equality, hashing and toString read the TextPaint when called, so changing the paint after using
 * this as a key changes the results.
 */
public final class TextLayoutParams {
    public final int breakStrategy;
    public final int hyphenationFrequency;
    public final TextPaint textPaint;
    public final TextDirectionHeuristic textDirection;

    /**
     * i is stored as the break strategy and i2 as the hyphenation frequency, unchanged.
     */
    public TextLayoutParams(TextPaint textPaint, TextDirectionHeuristic textDirectionHeuristic, int i, int i2) {
        // On API 29+ platform params are built from these values; the result is not kept.
        if (Build.VERSION.SDK_INT >= 29) {
            ApiHelper.buildParams(ApiHelper.newParamsBuilder(textPaint).setBreakStrategy(i).setHyphenationFrequency(i2).setTextDirection(textDirectionHeuristic));
        }
        this.textPaint = textPaint;
        this.textDirection = textDirectionHeuristic;
        this.breakStrategy = i;
        this.hyphenationFrequency = i2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams textLayoutParams = (TextLayoutParams) obj;
        // Compares paint attributes one by one, not TextPaint identity. TextUtils.equals treats
        // two null font feature settings as equal.
        if (this.breakStrategy == textLayoutParams.breakStrategy && this.hyphenationFrequency == textLayoutParams.hyphenationFrequency && this.textPaint.getTextSize() == textLayoutParams.textPaint.getTextSize() && this.textPaint.getTextScaleX() == textLayoutParams.textPaint.getTextScaleX() && this.textPaint.getTextSkewX() == textLayoutParams.textPaint.getTextSkewX() && this.textPaint.getLetterSpacing() == textLayoutParams.textPaint.getLetterSpacing() && TextUtils.equals(this.textPaint.getFontFeatureSettings(), textLayoutParams.textPaint.getFontFeatureSettings()) && this.textPaint.getFlags() == textLayoutParams.textPaint.getFlags() && this.textPaint.getTextLocales().equals(textLayoutParams.textPaint.getTextLocales())) {
            // Either typeface may be null. Text direction is compared by reference.
            return (this.textPaint.getTypeface() == null ? textLayoutParams.textPaint.getTypeface() == null : this.textPaint.getTypeface().equals(textLayoutParams.textPaint.getTypeface())) && this.textDirection == textLayoutParams.textDirection;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return HashUtils.hash(Float.valueOf(this.textPaint.getTextSize()), Float.valueOf(this.textPaint.getTextScaleX()), Float.valueOf(this.textPaint.getTextSkewX()), Float.valueOf(this.textPaint.getLetterSpacing()), Integer.valueOf(this.textPaint.getFlags()), this.textPaint.getTextLocales(), this.textPaint.getTypeface(), Boolean.valueOf(this.textPaint.isElegantTextHeight()), this.textDirection, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("{textSize=");
        sb.append(this.textPaint.getTextSize());
        sb.append(", textScaleX=");
        sb.append(this.textPaint.getTextScaleX());
        sb.append(", textSkewX=");
        sb.append(this.textPaint.getTextSkewX());
        sb.append(", letterSpacing=");
        sb.append(this.textPaint.getLetterSpacing());
        sb.append(", elegantTextHeight=");
        sb.append(this.textPaint.isElegantTextHeight());
        sb.append(", textLocale=" + this.textPaint.getTextLocales());
        sb.append(", typeface=" + this.textPaint.getTypeface());
        sb.append(", variationSettings=" + this.textPaint.getFontVariationSettings());
        sb.append(", textDir=" + this.textDirection);
        sb.append(", breakStrategy=" + this.breakStrategy);
        sb.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Copies the four values straight from the platform params. Unlike the other constructor, it
     * builds nothing.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        this.textPaint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }
}
