/*
 * Two static calls: createBuilder starts a PrecomputedText.Params.Builder from a TextPaint, and
 * applyBuilder builds whatever settings were put on it in between.
 */
package compat;

import android.text.PrecomputedText;
import android.text.TextPaint;

/** PrecomputedText.Params through its builder (API 28). */
public final class TextLayoutBuilderCompat {
    private TextLayoutBuilderCompat() {
    }

    public static PrecomputedText.Params.Builder createBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static PrecomputedText.Params applyBuilder(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }
}
