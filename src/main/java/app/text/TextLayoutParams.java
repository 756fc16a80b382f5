/*
 * Value holder for text layout settings: paint, text direction, break strategy and hyphenation
 * frequency, built either from separate values or from a PrecomputedText.Params. equals treats two
 * instances as equal when the three layout settings match along with the paint attributes that
 * affect measuring. hashCode uses only fields that equals also compares. toString lists most of
 * the same attributes plus font variation settings.
 */
package app.text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import compat.TextLayoutBuilderCompat;

import java.util.Objects;

public final class TextLayoutParams {
    public final TextPaint textPaint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;

    public TextLayoutParams(TextPaint paint,
                            TextDirectionHeuristic textDir,
                            int breakStrategy,
                            int hyphenationFrequency) {
        // From API 29 the values are also handed to a builder from TextLayoutBuilderCompat.
        // Nothing from that call is kept, and the fields below are set the same way on every API
        // level.
        if (Build.VERSION.SDK_INT >= 29) {
            TextLayoutBuilderCompat.applyBuilder(
                    TextLayoutBuilderCompat.createBuilder(paint)
                            .setBreakStrategy(breakStrategy)
                            .setHyphenationFrequency(hyphenationFrequency)
                            .setTextDirection(textDir)
            );
        }
        this.textPaint = paint;
        this.textDirection = textDir;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    /**
     * Copies the four settings from the platform params. PrecomputedText.Params exists from API
     * 28.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        this.textPaint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TextLayoutParams)) {
            return false;
        }
        TextLayoutParams params = (TextLayoutParams) other;

        // Any single mismatch returns false, so the order of checks only affects how early a
        // difference is found.
        if (this.breakStrategy != params.breakStrategy ||
                this.hyphenationFrequency != params.hyphenationFrequency) {
            return false;
        }

        TextPaint self = this.textPaint;
        TextPaint that = params.textPaint;

        // Floats are compared with !=, so 0.0f and -0.0f count as equal and NaN never equals
        // itself. Font feature settings use TextUtils.equals, which treats two nulls as equal.
        if (self.getTextSize() != that.getTextSize() ||
                self.getTextScaleX() != that.getTextScaleX() ||
                self.getTextSkewX() != that.getTextSkewX() ||
                self.getLetterSpacing() != that.getLetterSpacing() ||
                self.isElegantTextHeight() != that.isElegantTextHeight() ||
                !TextUtils.equals(self.getFontFeatureSettings(), that.getFontFeatureSettings()) ||
                self.getFlags() != that.getFlags() ||
                !self.getTextLocales().equals(that.getTextLocales())) {
            return false;
        }

        // Typefaces are compared null-safely: two null typefaces match, but a null and a non-null
        // do not.
        if (self.getTypeface() == null) {
            if (that.getTypeface() != null) {
                return false;
            }
        } else if (!self.getTypeface().equals(that.getTypeface())) {
            return false;
        }

        // Direction heuristics are compared by identity, so only the same instance matches.
        return this.textDirection == params.textDirection;
    }

    @Override
    public final int hashCode() {
        TextPaint p = this.textPaint;
        // Eleven values are hashed. Font feature settings, though compared in equals, are left
        // out, which only lets more unequal objects collide.
        Object[] values = new Object[11];
        values[0] = p.getTextSize();
        values[1] = p.getTextScaleX();
        values[2] = p.getTextSkewX();
        values[3] = p.getLetterSpacing();
        values[4] = p.getFlags();
        values[5] = p.getTextLocales();
        values[6] = p.getTypeface();
        values[7] = p.isElegantTextHeight();

        values[8] = this.textDirection;
        values[9] = this.breakStrategy;
        values[10] = this.hyphenationFrequency;

        // Objects.hash takes the array as its varargs and combines the boxed values in order, with
        // a null typeface hashing as 0.
        return Objects.hash(values);
    }

    @Override
    public final String toString() {
        TextPaint p = this.textPaint;
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("textSize=").append(p.getTextSize());
        sb.append(", textScaleX=").append(p.getTextScaleX());
        sb.append(", textSkewX=").append(p.getTextSkewX());

        sb.append(", letterSpacing=").append(p.getLetterSpacing());
        sb.append(", elegantTextHeight=").append(p.isElegantTextHeight());

        sb.append(", textLocale=").append(p.getTextLocales());
        sb.append(", typeface=").append(p.getTypeface());

        // Variation settings appear here although equals and hashCode ignore them, while flags and
        // font feature settings are not printed.
        sb.append(", variationSettings=").append(p.getFontVariationSettings());

        sb.append(", textDir=").append(this.textDirection);
        sb.append(", breakStrategy=").append(this.breakStrategy);
        sb.append(", hyphenationFrequency=").append(this.hyphenationFrequency);
        sb.append("}");

        return sb.toString();
    }
}
