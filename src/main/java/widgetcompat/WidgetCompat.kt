/*
 * Puts single platform calls behind named objects: edge-effect pulls for API 31 and for older
 * levels, locale decimal symbols, TextView baseline and metrics parameters, break strategy and
 * hyphenation frequency. It also holds an ActionMode callback that delegates every call. Each
 * method forwards its arguments and returns the platform's result unchanged.
 */
package widgetcompat

import android.icu.text.DecimalFormatSymbols
import android.text.PrecomputedText
import android.view.ActionMode
import android.widget.EdgeEffect
import android.widget.TextView
import java.util.Locale

/** An action mode callback wrapped for a text view; it hands every call to the wrapped one. */
class ActionModeCallbackWrapper(val wrappedCallback: ActionMode.Callback, val textView: TextView) :
    ActionMode.Callback by wrappedCallback

object EdgeEffectApi31 {
    /**
     * onPullDistance returns how much of deltaDistance the effect consumed, between 0 and
     * deltaDistance. The legacy onPull returns nothing.
     */
    fun onPull(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
        edgeEffect.onPullDistance(deltaDistance, displacement)

    fun getDistance(edgeEffect: EdgeEffect): Float = edgeEffect.distance
}

object EdgeEffectLegacy {
    fun onPull(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float) {
        edgeEffect.onPull(deltaDistance, displacement)
    }
}

object LocaleHelper {
    fun getInstance(locale: Locale): DecimalFormatSymbols = DecimalFormatSymbols.getInstance(locale)
}

object TextViewApi28 {
    fun setFirstBaselineToTopHeight(textView: TextView, height: Int) {
        textView.firstBaselineToTopHeight = height
    }

    fun getParams(textView: TextView): PrecomputedText.Params = textView.textMetricsParams

    /** The locale's digit strings, zero first. */
    fun getDigitStrings(symbols: DecimalFormatSymbols): Array<String> = symbols.digitStrings
}

object TextViewMetrics {
    fun getBreakStrategy(textView: TextView): Int = textView.breakStrategy

    fun getHyphenationFrequency(textView: TextView): Int = textView.hyphenationFrequency
}
