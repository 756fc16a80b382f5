/*
 * Holds an abstract view-lifecycle helper whose companion object gathers static utilities. These
 * fall into a few groups: version-gated wrappers over platform text, edge-effect, action-mode and
 * key-dispatch APIs; Android Keystore routines that create, inspect and use keys under fixed or
 * caller-given aliases; a reader that finds emoji metadata inside a mapped font file; and small
 * view-building and result helpers. Many routines branch on Build.VERSION.SDK_INT, calling a newer
 * API when it exists and a hand-built fallback otherwise. Reflective lookups for the menu-key
 * hook, the dialog key listener and tracing are cached in companion fields and reused by later
 * calls.
 */
package app.ui.compat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Trace
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModel
import app.auth.Ok
import app.auth.ReplyClockSkew
import app.auth.ReplyNone
import app.auth.ReplyRetry
import app.auth.ReplyState
import app.auth.ReplyUnauthorized
import app.auth.ReplyUnknown
import app.settings.update.ClickDispatcher
import app.settings.update.InfoRow
import app.text.TextLayoutParams
import functions.ActionCallback
import coroutine.ContextFoldOperation
import kotlin.coroutines.EmptyCoroutineContext as EmptyTaskContext
import kotlin.coroutines.CoroutineContext as TaskContext
import emoji.EmojiLoadListener
import emoji.EmojiProvider
import emoji.FontProviderLoader
import emoji.SignatureResolver
import emoji.SignatureResolverApi28
import metadata.FontTableRecord
import platform.SdkVersionCache
import provider.EmojiFontRequest
import result.ResultFailure
import suppress.SuppressedMethodCache
import viewcompat.KeyDispatcher
import viewcompat.KeyEventDispatchState
import viewcompat.KeyEventHelper
import viewcompat.ViewLifecycleListener
import viewdata.ViewDataTag
import viewstate.ViewTag
import android.widget.TextView as TextLayoutView
import widgetcompat.ActionModeCallbackWrapper
import widgetcompat.EdgeEffectApi31
import widgetcompat.EdgeEffectLegacy
import widgetcompat.LocaleHelper
import widgetcompat.TextViewApi28
import widgetcompat.TextViewMetrics
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Subclasses supply readiness, error reporting, view lookup, the emoji listener, focus and showing
 * state, and wrapping of transformation methods and input filters. onStart and onStop from
 * ViewLifecycleListener are empty here, so subclasses need not override them.
 */
abstract class CompatHelper : ViewLifecycleListener {

    abstract fun isReady(): Boolean

    abstract fun onError(throwable: Throwable)

    abstract fun findViewById(id: Int): View?

    abstract fun setEmojiLoadListener(listener: EmojiLoadListener?)

    abstract fun setWindowFocus(windowFocus: Boolean)

    abstract fun setShowing(showing: Boolean)

    abstract fun wrapTransformationMethod(transformationMethod: TransformationMethod?): TransformationMethod?

    override fun onStart() {
    }

    override fun onStop() {
    }

    abstract fun applyInputFilters(inputFilters: Array<InputFilter>): Array<InputFilter>?

    abstract val isAttached: Boolean

    companion object {
        /**
         * Set to true after the first attempt to find onMenuKeyEvent, whether or not it was found,
         * so a failed lookup is not repeated on every key press.
         */
        var sMenuKeyLookedUp: Boolean = false
        /**
         * Null means either that the lookup has not run yet or that it found nothing;
         * sMenuKeyLookedUp tells the two apart.
         */
        var sOnMenuKeyEventMethod: Method? = null
        /**
         * Plays the same role as sMenuKeyLookedUp for the reflective lookup of the dialog's
         * key-listener field.
         */
        var sDialogListenerLookedUp: Boolean = false
        /**
         * Stays 0 until isTraceEnabled reads it reflectively; it is then passed to sIsTagEnabled
         * on each call.
         */
        var TRACE_TAG_APP: Long = 0
        /**
         * While this is null, isTraceEnabled tries Trace.isEnabled first. Once it is set,
         * reflection is used directly.
         */
        var sIsTagEnabled: Method? = null

        /**
         * Each byte becomes two lowercase hex digits, and negative bytes format as their unsigned
         * value. For example, bytes 0x0a and -1 give "0aff", and an empty array gives "". A
         * 32-byte digest therefore yields the 64 characters that isSha256Hex accepts.
         */
        fun toHexString(data: ByteArray): String {
            return data.joinToString("") { b: Byte ->
                "%02x".format(b)
            }
        }

        @JvmStatic
        fun <T> toSingletonList(element: T): List<T> {
            // Returns an immutable one-element list; the key-generation routines use it for their
            // single pre-API-28 attempt.
            return Collections.singletonList(element)
        }

        /**
         * Every reply state maps to a string resource. Ok is matched by type, so any Ok instance
         * takes that branch, while the other states are matched as single values. Any other
         * ReplyState subtype throws NoWhenBranchMatchedException.
         */
        fun getReplyLabel(context: Context, reply: ReplyState): String {
            val resId = when (reply) {
                ReplyNone -> 2131689566
                ReplyUnauthorized -> 2131689517
                ReplyClockSkew -> 2131689508
                ReplyUnknown -> 2131689507
                is Ok -> 2131689502
                ReplyRetry -> 2131689560
                else -> throw NoWhenBranchMatchedException()
            }
            return context.getString(resId)
        }

        @JvmStatic
        fun throwOnFailure(result: Any?) {
            // Any value that is not a ResultFailure, null included, passes without effect.
            // createFailure builds the values that this method rethrows.
            if (result is ResultFailure) {
                throw result.exception
            }
        }

        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        fun addSuppressedCompat(throwable: Throwable, exception: Throwable) {
            // Adding a throwable to its own suppressed list throws IllegalArgumentException, so
            // the same object is skipped.
            if (throwable !== exception) {
                val sdkVersion = SdkVersionCache.version
                // The reflective path runs only when the cached version is known and below 19; if
                // the cached method is null, nothing is recorded. An unknown version takes the
                // direct addSuppressed path.
                if (sdkVersion != null && sdkVersion < 19) {
                    SuppressedMethodCache.method?.invoke(throwable, exception)
                } else {
                    (throwable as java.lang.Throwable).addSuppressed(exception)
                }
            }
        }

        /**
         * On API 31+ the result is what the platform reports as consumed. Earlier versions pull
         * the effect and report the whole delta as consumed; for example, a delta of 0.2 returns
         * 0.2.
         */
        fun pullEdgeEffect(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            val distanceConsumed: Float

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                distanceConsumed = EdgeEffectApi31.onPull(edgeEffect, deltaDistance, displacement)
            } else {
                EdgeEffectLegacy.onPull(edgeEffect, deltaDistance, displacement)
                distanceConsumed = deltaDistance
            }

            return distanceConsumed
        }

        @JvmStatic
        fun getPublicKeyBytes(alias: String): ByteArray {
            // The Android keystore must be loaded with null parameters before any lookup, which is
            // why every keystore routine here repeats this pair of lines.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            // getCertificate returns null for an unknown alias, and the property access on the
            // next line then throws.
            val cert = keyStore.getCertificate(alias)
            return cert.publicKey.encoded
        }

        /**
         * Works on a duplicate of the buffer, so the caller's position and byte order stay
         * untouched. The font's table directory is read big-endian until one table is found by
         * tag. Inside that table, one of two data maps is found by tag. The returned record points
         * at the little-endian root structure of that map. Any failure to find either one ends in
         * IOException.
         */
        fun readFontMetadata(buffer: MappedByteBuffer): FontTableRecord {
            val tableFilter = FontTableRecord()

            val srcByteBuffer1: ByteBuffer = buffer.duplicate()

            srcByteBuffer1.order(ByteOrder.BIG_ENDIAN)
            // Skips the 4-byte version field that comes before the table count.
            srcByteBuffer1.position(srcByteBuffer1.position() + 4)
            // The count is read as an unsigned 16-bit value, so a stored 0xFFFF becomes 65535
            // rather than -1.
            val numTables = srcByteBuffer1.getShort().toInt() and 0xFFFF
            // More than 100 tables is treated as malformed input, which also bounds the directory
            // loop.
            if (numTables > 100) {
                throw IOException("Cannot read metadata.")
            }

            // Skips the other 6 bytes of the 12-byte header, which puts the position at the first
            // directory record.
            srcByteBuffer1.position(srcByteBuffer1.position() + 6)
            var tableOffset: Long = -1
            // Each directory record is 16 bytes: a tag, a skipped 4-byte field, an unsigned offset
            // and a further skipped 4-byte field.
            for (i in 0 until numTables) {
                val tag = srcByteBuffer1.getInt()
                srcByteBuffer1.position(srcByteBuffer1.position() + 4)
                val offset = srcByteBuffer1.getInt().toLong() and 0xffffffffL
                srcByteBuffer1.position(srcByteBuffer1.position() + 4)
                // Tag of the metadata table in the font's table directory
                if (1835365473 == tag) {
                    tableOffset = offset
                    break
                }
            }
            // If no table matched, tableOffset stays -1 and control drops to the final throw.
            if (tableOffset != -1L) {
                // Moves to the absolute table offset; the relative form lands on exactly
                // tableOffset.
                srcByteBuffer1.position(srcByteBuffer1.position() + (tableOffset - srcByteBuffer1.position()).toInt())
                // Skips 12 bytes of table header to reach the data-map count.
                srcByteBuffer1.position(srcByteBuffer1.position() + 12)
                val dataMapCount = srcByteBuffer1.getInt().toLong() and 0xffffffffL
                // Each map entry is 12 bytes: a tag, an offset relative to the table start, and a
                // discarded length.
                for (j in 0 until dataMapCount) {
                    val tag = srcByteBuffer1.getInt()
                    val offset = srcByteBuffer1.getInt().toLong() and 0xffffffffL
                    srcByteBuffer1.getInt()
                    // Tags of the data maps that hold the emoji metadata
                    if (1164798569 == tag || 1701669481 == tag) {
                        // The map offset is relative to the table, so for a table at 400 and a map
                        // offset of 600, reading resumes at 1000.
                        srcByteBuffer1.position((tableOffset + offset).toInt())
                        tableFilter.buffer = srcByteBuffer1
                        // The data inside the map is little-endian, unlike the directory, so the
                        // order is switched before reading it.
                        srcByteBuffer1.order(ByteOrder.LITTLE_ENDIAN)
                        // The int stored at the current position is a forward offset to the root.
                        // For example, at position 1000 a stored 16 gives tableStart 1016.
                        val tableStart = srcByteBuffer1.position() + srcByteBuffer1.getInt(srcByteBuffer1.position())
                        tableFilter.tableStart = tableStart
                        // The root stores a signed distance back to its field table. With
                        // tableStart 1016 and a stored 8, tableOffset is 1008.
                        tableFilter.tableOffset = tableStart - srcByteBuffer1.getInt(tableStart)
                        // Reads the first 16-bit entry at tableOffset from the same little-endian
                        // buffer.
                        tableFilter.value = (tableFilter.buffer as ByteBuffer).getShort(tableFilter.tableOffset)
                        return tableFilter
                    }
                }
            }
            throw IOException("Cannot read metadata.")
        }

        /**
         * This tag and the one used by setViewTagB use different keys, so both can be stored on
         * one view.
         */
        fun setViewTagA(view: View, tag: ViewTag) {
            view.setTag(2131296461, tag)
        }

        fun setViewTagB(view: View, tag: ViewDataTag) {
            view.setTag(2131296460, tag)
        }

        /**
         * Negative heights are rejected. API 28+ delegates to the platform; older versions reach
         * the height by adjusting top padding.
         */
        fun setFirstBaselineToTopHeight(textView: TextView, firstBaselineToTopHeight: Int) {
            if (firstBaselineToTopHeight < 0) {
                throw IllegalArgumentException()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TextViewApi28.setFirstBaselineToTopHeight(textView, firstBaselineToTopHeight)
                return
            }

            val fontMetrics: Paint.FontMetricsInt = textView.paint.fontMetricsInt
            // The top metric is used when font padding is included and the ascent otherwise; both
            // are negative offsets above the baseline.
            val topPadding: Int = if (textView.includeFontPadding) fontMetrics.top else fontMetrics.ascent

            // Padding is changed only when the wanted height exceeds the metric's size. For
            // example, with an ascent of -20 and a wanted height of 30, the top padding becomes
            // 10. A wanted height of 20 or less leaves the padding unchanged.
            if (firstBaselineToTopHeight > Math.abs(topPadding)) {
                textView.setPadding(
                    textView.paddingLeft,
                    firstBaselineToTopHeight + topPadding,
                    textView.paddingRight,
                    textView.paddingBottom,
                )
            }
        }

        /**
         * Unlike the top variant, this uses the padding path on every API level.
         */
        fun setLastBaselineToBottomHeight(textView: TextView, lastBaselineToBottomHeight: Int) {
            if (lastBaselineToBottomHeight < 0) {
                throw IllegalArgumentException()
            }

            val fontMetrics = textView.paint.fontMetricsInt
            val bottomPadding = if (textView.includeFontPadding) fontMetrics.bottom else fontMetrics.descent

            // The bottom metric and the descent are positive, so the padding is the wanted height
            // minus the metric. For example, a descent of 5 and a wanted height of 12 give a
            // bottom padding of 7.
            if (lastBaselineToBottomHeight > Math.abs(bottomPadding)) {
                textView.setPadding(
                    textView.paddingLeft,
                    textView.paddingTop,
                    textView.paddingRight,
                    lastBaselineToBottomHeight - bottomPadding,
                )
            }
        }

        fun setLineSpacingFromMetrics(textView: TextView, lineHeight: Int) {
            if (lineHeight < 0) {
                throw IllegalArgumentException()
            }
            // getFontMetricsInt(null) returns the font's recommended line spacing in pixels.
            val fontMetrics = textView.paint.getFontMetricsInt(null)
            // Only the difference is added as extra spacing, with the multiplier kept at 1. For
            // example, a spacing of 19 and a target of 24 add 5. An equal target leaves the
            // spacing untouched.
            if (lineHeight != fontMetrics) {
                textView.setLineSpacing((lineHeight - fontMetrics).toFloat(), 1.0f)
            }
        }

        fun setEditorSurroundingText(
            editorInfo: EditorInfo,
            consumer: CharSequence?,
            headOffset: Int,
            tailOffset: Int
        ) {
            // Extras may be null on a fresh EditorInfo, and the puts below would fail without a
            // Bundle.
            if (editorInfo.extras == null) {
                editorInfo.extras = Bundle()
            }
            // Copies the text, so later changes to the caller's sequence do not alter what is
            // stored; a null input stores null.
            val sb = if (consumer != null) SpannableStringBuilder(consumer) else null
            // The key names match the ones the androidx EditorInfoCompat reader looks up, so the
            // input method can find the values.
            editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", sb)
            editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", headOffset)
            editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", tailOffset)
        }

        @JvmStatic
        fun signWithKey(alias: String, data: ByteArray): ByteArray {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val key = keyStore.getKey(alias, null) as PrivateKey
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initSign(key)
            sig.update(data)
            return sig.sign()
        }

        @JvmStatic
        fun getOrCreateTotpKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val existing = keyStore.getKey("zenrimex-go-totp", null)
            if (existing is SecretKey) return existing

            // On API 28+ StrongBox is tried first and then ordinary keystore storage; older
            // versions make a single attempt without StrongBox.
            val attempts: List<Boolean> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) listOf(true, false) else toSingletonList(false)
            for (preferStrongBox in attempts) {
                val builder = KeyGenParameterSpec.Builder(
                    "zenrimex-go-totp", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)

                if (preferStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    KeyGenSpecHelper.applyStrongBox(builder)
                }
                builder.setUserAuthenticationRequired(true)
                // The key stays valid when new biometrics are enrolled.
                builder.setInvalidatedByBiometricEnrollment(false)
                // API 30+ delegates the authentication settings to KeyAuthApi30. Older versions
                // allow use for 15 seconds after the user authenticates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    KeyAuthApi30.setAuthParameters(builder)
                } else {
                    @Suppress("DEPRECATION")
                    builder.setUserAuthenticationValidityDurationSeconds(15)
                }

                try {
                    val kg = KeyGenerator.getInstance("AES", "AndroidKeyStore")
                    kg.init(builder.build())
                    return kg.generateKey()
                } catch (e: ProviderException) {
                    // A ProviderException on the StrongBox attempt is swallowed so the loop
                    // retries without it; on the last attempt it is rethrown. Other exceptions
                    // propagate at once.
                    if (!preferStrongBox) throw e
                }
            }
            // The last attempt either returns or rethrows, so the loop cannot complete normally.
            throw IllegalStateException("unreachable")
        }

        @JvmStatic
        fun getApproveKeyLevel(): KeySecurityLevel? {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val key = keyStore.getKey("zenrimex-go-approve", null) as? PrivateKey ?: return null
            val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
                .getKeySpec(key, KeyInfo::class.java)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Any level other than software or StrongBox, including an unknown one, is
                // reported as TEE.
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> KeySecurityLevel.SOFTWARE
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> KeySecurityLevel.STRONGBOX
                    else -> KeySecurityLevel.TEE
                }
            } else {
                // Before API 31 only the secure-hardware flag exists, so STRONGBOX is never
                // returned on these versions.
                @Suppress("DEPRECATION")
                if (info.isInsideSecureHardware) KeySecurityLevel.TEE else KeySecurityLevel.SOFTWARE
            }
        }

        @JvmStatic
        fun getCertificateChainEncoded(alias: String): ArrayList<String> {
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            val certs = ks.getCertificateChain(alias)
            val result = ArrayList<String>(certs.size)
            for (cert in certs) {
                result.add(Base64.encodeToString(cert.encoded, Base64.NO_WRAP))
            }
            return result
        }

        /**
         * Accepts exactly 64 lowercase hex characters. Uppercase digits or any other length return
         * false.
         */
        fun isSha256Hex(value: String): Boolean {
            if (value.length != 64) return false
            return value.all { it in '0'..'9' || it in 'a'..'f' }
        }

        /** Base64 without line breaks, as the other Base64 uses here. */
        @JvmStatic
        fun encodeBase64String(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)

        fun mergeContexts(base: TaskContext, context: TaskContext): TaskContext {
            // An empty context returns base itself. Otherwise each element of context is folded
            // onto base through ContextFoldOperation.
            return if (context !== EmptyTaskContext) context.fold(base, ContextFoldOperation) else base
        }

        /**
         * The class needs a no-argument constructor. A missing, inaccessible or abstract one is
         * rethrown as RuntimeException. Exceptions thrown inside the constructor, and a result
         * that is not a ViewModel, are not caught here.
         */
        fun createViewModel(modelClass: Class<*>): ViewModel {
            return try {
                modelClass.getDeclaredConstructor().newInstance() as ViewModel
            } catch (e: NoSuchMethodException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            } catch (e: InstantiationException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
        }

        /**
         * API 28+ takes the platform's precomputed parameters. Older versions rebuild them from a
         * copy of the view's paint, its break strategy, its hyphenation frequency and a text
         * direction chosen below.
         */
        fun createTextLayoutParams(textView: TextLayoutView): TextLayoutParams {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TextLayoutParams(TextViewApi28.getParams(textView))
            } else {
                val textPaint = TextPaint(textView.paint)
                // FIRSTSTRONG_LTR is the default when neither a password transform nor the view's
                // text direction selects another one.
                var textDir: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
                val breakStrategy: Int = TextViewMetrics.getBreakStrategy(textView)
                val hyphenationFrequency: Int = TextViewMetrics.getHyphenationFrequency(textView)
                val passwordInput = textView.transformationMethod is PasswordTransformationMethod
                if (passwordInput) {
                    // Password fields are always laid out left to right.
                    textDir = TextDirectionHeuristics.LTR
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val inputType: Int = textView.inputType and 15
                        if (inputType == 3) {
                            val zeroDigit = TextViewApi28.getDigitStrings(LocaleHelper.getInstance(textView.textLocale))[0]
                            when (Character.getDirectionality(zeroDigit.codePointAt(0)).toInt()) {
                                2 -> {
                                    textDir = TextDirectionHeuristics.RTL
                                    return TextLayoutParams(textPaint, textDir, breakStrategy, hyphenationFrequency)
                                }
                                1 -> {
                                    textDir = TextDirectionHeuristics.RTL
                                    return TextLayoutParams(textPaint, textDir, breakStrategy, hyphenationFrequency)
                                }
                                else -> {
                                    textDir = TextDirectionHeuristics.LTR
                                    return TextLayoutParams(textPaint, textDir, breakStrategy, hyphenationFrequency)
                                }
                            }
                        }
                    }
                    // The layout direction is compared with 1 and decides the direction only when
                    // textDirection matches none of the listed values.
                    val isRtl = textView.layoutDirection == 1
                    when (textView.textDirection) {
                        2 -> textDir = TextDirectionHeuristics.ANYRTL_LTR
                        3 -> textDir = TextDirectionHeuristics.LTR
                        4 -> textDir = TextDirectionHeuristics.RTL
                        5 -> textDir = TextDirectionHeuristics.LOCALE
                        6 -> textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR
                        7 -> textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL
                        else -> if (isRtl) {
                            textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL
                        }
                    }
                }
                TextLayoutParams(textPaint, textDir, breakStrategy, hyphenationFrequency)
            }
        }

        @JvmStatic
        fun createFailure(exception: Throwable): ResultFailure {
            return ResultFailure(exception)
        }

        /**
         * On API 28+ this returns false and does nothing. Older versions keep the dispatch state
         * on the decor view under a fixed tag, creating it the first time.
         */
        fun preDispatchKeyEvent(decor: View, event: KeyEvent): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return false
            }

            var state = decor.getTag(2131296441) as KeyEventDispatchState?
            if (state == null) {
                state = KeyEventDispatchState()
                state.pendingView = null
                state.keyTargets = null
                state.lastEvent = null
                decor.setTag(2131296441, state)
            }
            // The same event is only handled once
            val lastEvent = state.lastEvent
            if (lastEvent != null && lastEvent.get() === event) {
                return false
            }
            // The event is held weakly, so this check does not keep it alive.
            state.lastEvent = WeakReference(event)
            var targets = state.keyTargets
            if (targets == null) {
                targets = SparseArray()
                state.keyTargets = targets
            }
            var target: WeakReference<View>? = null
            // On key-up the target for that key code is removed as it is read, so one press
            // reaches a stored target at most once. Other actions look the target up without
            // removing it.
            if (event.action == KeyEvent.ACTION_UP) {
                val index = targets.indexOfKey(event.keyCode)
                if (index >= 0) {
                    target = targets.valueAt(index)
                    targets.removeAt(index)
                }
            }
            if (target == null) {
                target = targets.get(event.keyCode)
            }
            // Returns false when no target is recorded for the key code.
            if (target == null) {
                return false
            }
            val targetView = target.get()
            // When the target view is gone, detached or has no listener list, the method still
            // returns true.
            if (targetView != null && targetView.isAttachedToWindow) {
                val listeners = targetView.getTag(2131296442) as ArrayList<*>?
                if (listeners != null) {
                    val last = listeners.size - 1
                    if (last >= 0) {
                        // Stored entries are not of a handled listener type
                        listeners[last]!!.javaClass
                        throw ClassCastException()
                    }
                }
            }
            return true
        }

        /**
         * Tries Trace.isEnabled first. On versions without it, the NoSuchMethodError or
         * NoClassDefFoundError is caught and the method falls back to reflection.
         */
        fun isTraceEnabled(): Boolean {
            try {
                if (sIsTagEnabled == null) {
                    return Trace.isEnabled()
                }
            } catch (e: NoSuchMethodError) {
                // Fall back to reflection below
            } catch (e: NoClassDefFoundError) {
                // Fall back to reflection below
            }
            return try {
                // If reading the field or method fails, sIsTagEnabled stays null, and the next
                // call tries the lookup again.
                if (sIsTagEnabled == null) {
                    TRACE_TAG_APP = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    sIsTagEnabled = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                }
                val result = sIsTagEnabled!!.invoke(null, TRACE_TAG_APP)
                (result as? kotlin.Boolean) ?: false
            } catch (e2: Exception) {
                // Exceptions thrown by isTagEnabled itself are unwrapped. Runtime exceptions are
                // rethrown as they are, and other causes are wrapped; any other failure returns
                // false.
                if (e2 is InvocationTargetException) {
                    val cause = e2.cause
                    if (cause is RuntimeException) throw cause
                    throw RuntimeException(cause)
                }
                false
            }
        }

        /**
         * A null dispatcher gives false and API 28+ defers to the dispatcher. On older versions an
         * Activity or Dialog source gets its key handling rebuilt by hand, and any other source
         * tries the decor view before the dispatcher.
         */
        fun dispatchKeyEventCompat(
            dispatcher: KeyDispatcher?,
            decor: View?,
            source: Window.Callback?,
            event: KeyEvent
        ): Boolean {
            // Starts as true, so a key consumed by the window or the decor view reports handled.
            // Only event.dispatch can set it to false.
            var handled = true
            if (dispatcher == null) {
                return false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return dispatcher.dispatch(event)
            }
            if (source is Activity) {
                // User interaction is reported before any dispatch, matching the order the
                // platform uses.
                source.onUserInteraction()
                val window = source.window
                // The action-bar menu path runs only when window feature 8 is present, key code 82
                // is pressed and an action bar exists.
                if (window.hasFeature(8)) {
                    val actionBar = source.actionBar
                    if (event.keyCode == 82 && actionBar != null) {
                        if (!sMenuKeyLookedUp) {
                            try {
                                sOnMenuKeyEventMethod = actionBar.javaClass.getMethod(
                                    "onMenuKeyEvent", KeyEvent::class.java
                                )
                            } catch (e: NoSuchMethodException) {
                                // The action bar has no menu key hook
                            }
                            sMenuKeyLookedUp = true
                        }
                        if (sOnMenuKeyEventMethod != null) {
                            try {
                                val result = sOnMenuKeyEventMethod!!.invoke(actionBar, event)
                                val isHandled = (result as kotlin.Boolean?) ?: false
                                if (isHandled) {
                                    return true
                                }
                            } catch (e: IllegalAccessException) {
                                // Treated as not handled
                            } catch (e: InvocationTargetException) {
                                // Treated as not handled
                            }
                        }
                    }
                }
                // The key goes to the window first, then to the decor view through KeyEventHelper,
                // and last to the Activity as a callback using the decor's dispatcher state.
                if (!window.superDispatchKeyEvent(event)) {
                    val decorView = window.decorView
                    if (!KeyEventHelper.dispatchToView(decorView, event)) {
                        handled = event.dispatch(source, decorView?.getKeyDispatcherState(), source)
                    }
                    return handled
                }
                return handled
            }
            if (source is Dialog) {
                val dialog = source
                // The field is made accessible once and cached. A dialog without the field falls
                // through to window dispatch.
                if (!sDialogListenerLookedUp) {
                    try {
                        sDialogOnKeyListener = Dialog::class.java.getDeclaredField("mOnKeyListener").apply {
                            isAccessible = true
                        }
                    } catch (e: NoSuchFieldException) {
                        // The dialog has no key listener field
                    }
                    sDialogListenerLookedUp = true
                }
                val listener = sDialogOnKeyListener?.let {
                    try {
                        it.get(dialog) as DialogInterface.OnKeyListener?
                    } catch (e: IllegalAccessException) {
                        null
                    }
                }
                // A key listener that consumes the key ends dispatch before the window sees it.
                if (listener != null && listener.onKey(dialog, event.keyCode, event)) {
                    return true
                }
                // A dialog without a window throws here.
                val window = dialog.window!!
                if (!window.superDispatchKeyEvent(event)) {
                    val decorView = window.decorView
                    if (!KeyEventHelper.dispatchToView(decorView, event)) {
                        handled = event.dispatch(dialog, decorView?.getKeyDispatcherState(), dialog)
                    }
                    return handled
                }
                return handled
            }
            // For other sources the decor view is tried first; only if it is null or does not
            // handle the key does the dispatcher get the event.
            return if (decor == null || !KeyEventHelper.dispatchToView(decor, event)) {
                dispatcher.dispatch(event)
            } else {
                true
            }
        }

        @JvmStatic
        fun addButton(layout: LinearLayout, text: String, enabled: Boolean, action: ActionCallback) {
            // Builds a button that keeps its text's case and spans the layout's width at
            // wrap-content height.
            val button = Button(layout.context)
            button.text = text
            button.isAllCaps = false
            button.isEnabled = enabled
            button.setTextColor(button.context.getColor(2131099722))
            button.setBackgroundResource(2131230808)
            val params = LinearLayout.LayoutParams(-1, -2)
            // The 12 dp top margin is converted to pixels and truncated; for example, at density
            // 2.75 it becomes 33.
            params.topMargin = (12 * button.resources.displayMetrics.density).toInt()
            button.layoutParams = params
            button.setOnClickListener(ClickDispatcher(0, action))
            layout.addView(button)
        }

        @JvmStatic
        fun populateItems(layout: ViewGroup, inflater: LayoutInflater, rows: List<InfoRow>) {
            layout.removeAllViews()
            for (row in rows) {
                // Inflates without attaching, so the explicit addView below adds each row exactly
                // once.
                val view = inflater.inflate(2131492908, layout, false)
                (view.findViewById<View>(2131296371) as TextView).text = row.label
                val valueView = view.findViewById<View>(2131296458) as TextView
                var value = row.value
                // Blank values are shown with a placeholder text
                if (value.isBlank()) {
                    value = valueView.context.getString(2131689526)
                }
                valueView.text = value
                // Only rows marked mono change typeface; the others keep the font set by the
                // inflated layout.
                if (row.mono) {
                    valueView.typeface = Typeface.MONOSPACE
                }
                layout.addView(view)
            }
        }

        fun unwrapActionModeCallback(callback: ActionMode.Callback?): ActionMode.Callback? {
            // Pairs with wrapActionModeCallback: callbacks that were wrapped are returned
            // unwrapped, and any other callback comes back as it is.
            return if (callback is ActionModeCallbackWrapper) callback.wrappedCallback else callback
        }

        fun wrapActionModeCallback(callback: ActionMode.Callback?, textView: TextView): ActionMode.Callback? {
            // Wraps only on API 27 and lower, only non-null callbacks, and never a callback that
            // is already a wrapper, so repeated calls do not nest wrappers.
            if (Build.VERSION.SDK_INT <= 27 && callback !is ActionModeCallbackWrapper && callback != null) {
                return ActionModeCallbackWrapper(callback, textView)
            }
            return callback
        }

        /**
         * Before API 31 there is no distance to query, so 0 is returned.
         */
        fun getEdgeDistance(edgeEffect: EdgeEffect): Float {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                EdgeEffectApi31.getDistance(edgeEffect)
            } else {
                0f
            }
        }

        /**
         * Reads the platform set through reflection, since the class may not exist. A missing
         * class, a null result or any other Throwable gives an empty set. If a single element is
         * not an IntArray, the whole set is rejected. Otherwise the platform's set is returned as
         * it is.
         */
        fun getEmojiConsistencySet(): MutableSet<*> {
            return try {
                val clazz = Class.forName("android.text.EmojiConsistency")
                val method = clazz.getMethod("getEmojiConsistencySet")
                val obj = method.invoke(null) ?: return Collections.emptySet<Any?>()
                val set = obj as MutableSet<*>
                for (o in set) {
                    if (o !is IntArray) {
                        return Collections.emptySet<Any?>()
                    }
                }
                set
            } catch (e: Throwable) {
                Collections.emptySet<Any?>()
            }
        }

        fun throwIfNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        /**
         * Queries content providers for the emoji-font action and takes the first one that has
         * provider info and passes the system-app check. It then builds a font request carrying
         * that provider's authority, package and signatures. Null is returned when no provider
         * qualifies or its package cannot be found.
         */
        fun createEmojiFontProvider(context: Context): EmojiProvider? {
            // The resolver is picked by API level, so signatures are read through the API 28+ path
            // where it exists.
            val signatureResolver: SignatureResolver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) SignatureResolverApi28(0) else SignatureResolver(0)
            val packageManager = context.packageManager
            throwIfNull(packageManager, "Package manager required to locate emoji font provider")
            val emojiIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var packageInfo: ProviderInfo? = null
            val providers = packageManager.queryIntentContentProviders(emojiIntent, 0)
            for (resolveInfo in providers) {
                val candidate = resolveInfo.providerInfo ?: continue
                val appInfo = candidate.applicationInfo
                // Only system apps may provide the emoji font
                if ((appInfo != null) && ((appInfo.flags and 1) == 1)) {
                    packageInfo = candidate
                    break
                }
            }
            var request: EmojiFontRequest? = null
            if (packageInfo != null) {
                try {
                    val packageName = packageInfo.authority
                    val providerPackage: String = packageInfo.packageName
                    val signatures = signatureResolver.getPackageSignatures(packageManager, providerPackage)
                    val listOfSignatures: MutableList<ByteArray?> = ArrayList()
                    for (sig in signatures) {
                        listOfSignatures.add(sig.toByteArray())
                    }
                    // All signatures form a single certificate set.
                    val certificateSets: List<List<ByteArray?>> = Collections.singletonList(listOfSignatures)
                    request = EmojiFontRequest(packageName, providerPackage, "emojicompat-emoji-font", certificateSets)
                } catch (e: PackageManager.NameNotFoundException) {
                    // A missing package is logged and leads to a null return rather than an
                    // exception.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    request = null
                }
            }
            return if (request != null) EmojiProvider(FontProviderLoader(context, request)) else null
        }

        @JvmStatic
        fun generateEcKeyPair(alias: String, requireUserAuth: Boolean, challenge: ByteArray) {
            val attempts: List<Boolean> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) listOf(true, false) else toSingletonList(false)
            for (preferStrongBox in attempts) {
                val builder = KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(
                        ECGenParameterSpec("secp256r1")
                    )
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)

                // The StrongBox attempt and its fallback work as in getOrCreateTotpKey, and so
                // does the rethrow of ProviderException on the last attempt.
                if (preferStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    KeyGenSpecHelper.applyStrongBox(builder)
                }

                // User authentication is added only on request, with the same settings as the TOTP
                // key.
                if (requireUserAuth) {
                    builder.setUserAuthenticationRequired(true)
                    builder.setInvalidatedByBiometricEnrollment(false)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        KeyAuthApi30.setAuthParameters(builder)
                    } else {
                        @Suppress("DEPRECATION")
                        builder.setUserAuthenticationValidityDurationSeconds(15)
                    }
                }

                try {
                    val kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
                    kpg.initialize(builder.build())
                    kpg.generateKeyPair()
                    return
                } catch (e: ProviderException) {
                    if (!preferStrongBox) throw e
                }
            }
        }

        /**
         * Cached reflective handle to the dialog's key-listener field, already made accessible; it
         * stays null when the field does not exist.
         */
        var sDialogOnKeyListener: Field? = null
    }
}
