/*
 * Coroutine body that builds the key rows for the settings diagnostics list. If either keystore
 * alias is missing, or the keystore throws, the list is one key-state row showing the undefined
 * value. Otherwise it has two rows. The first is a SHA-256 fingerprint of the device public key,
 * Base64-encoded, cut to 16 characters and split into groups of four. The second is a security
 * level read through getApproveKeyLevel and mapped through KeyLevelMappings to a string. Key
 * access failures become fallback values rather than exceptions.
 */
package app.approve;

import android.content.Context;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import app.settings.update.InfoRow;
import app.ui.compat.CompatHelper;
import app.ui.compat.KeySecurityLevel;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.CoroutineScope;
import result.ResultFailure;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import suspend.SuspendLambdaBase;
import kotlin.text.StringsKt;
import ru.zenrimex.auth.R;
import ru.zenrimex.auth.SettingsActivity;

public final class StatusItemsLoader extends SuspendLambdaBase implements Function2<Object, Object, Object> {
    public final SettingsActivity activity;

    public StatusItemsLoader(SettingsActivity settingsActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = settingsActivity;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        StatusItemsLoader statusItemsLoader = (StatusItemsLoader) create((Continuation) continuation, (CoroutineScope) scope);
        return statusItemsLoader.doResume(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation continuation, Object scope) {
        // create passes only the activity on; the scope argument is not kept.
        return new StatusItemsLoader(this.activity, continuation);
    }

    @Override
    public final Object doResume(Object obj) {
        CompatHelper.throwOnFailure(obj);
        Context context = this.activity;
        context.getClass();
        Object bound;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            bound = Boolean.valueOf(keyStore.containsAlias("zenrimex-go-device") && keyStore.containsAlias("zenrimex-go-approve"));
        } catch (Throwable e) {
            bound = CompatHelper.createFailure(e);
        }
        List list;
        // A keystore failure counts as not bound, so the screen shows the undefined state instead
        // of an error.
        if (!((Boolean) (bound instanceof ResultFailure ? Boolean.FALSE : bound)).booleanValue()) {
            String title = context.getString(R.string.diagnostics_title_key_state);
            Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
            String value = context.getString(R.string.diagnostics_value_keystore_undef);
            Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
            // This single row passes false as its third flag, while the fingerprint row below
            // passes true.
            list = CompatHelper.toSingletonList(new InfoRow(title, value, false));
        } else {
            Object fingerprint;
            try {
                // The fingerprint covers the device key's public bytes, not the approve key's.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(CompatHelper.getPublicKeyBytes("zenrimex-go-device"));
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                fingerprint = CompatHelper.encodeBase64String(digest);
            } catch (Throwable e) {
                fingerprint = CompatHelper.createFailure(e);
            }
            String encoded = (String) (fingerprint instanceof ResultFailure ? null : fingerprint);
            // If hashing or key access fails, the fingerprint falls back to an empty string and
            // the row shows an empty value.
            String fingerprintText = encoded == null ? "" : encoded;
            Object level;
            try {
                level = CompatHelper.getApproveKeyLevel();
            } catch (Throwable e) {
                // If the level lookup throws, keyLevel is null, branch becomes -1, and the row
                // shows the undefined value.
                level = CompatHelper.createFailure(e);
            }
            KeySecurityLevel keyLevel = (KeySecurityLevel) (level instanceof ResultFailure ? null : level);
            // levelCases maps ordinals 0, 1 and 2 to branches 1, 2 and 3. Any ordinal whose entry
            // stays 0 reaches the NoWhenBranchMatchedException below.
            int branch = keyLevel == null ? -1 : KeyLevelMappings.levelCases[keyLevel.ordinal()];
            String levelText;
            if (branch == -1) {
                levelText = context.getString(R.string.diagnostics_value_keystore_undef);
            } else if (branch == 1) {
                levelText = context.getString(R.string.diagnostics_value_msk);
            } else if (branch == 2) {
                levelText = context.getString(R.string.diagnostics_value_pmk);
            } else if (branch == 3) {
                levelText = context.getString(R.string.diagnostics_value_keystore_software);
            } else {
                throw new NoWhenBranchMatchedException();
            }
            Intrinsics.checkNotNull(levelText);
            String fingerprintTitle = context.getString(R.string.diagnostics_title_public_key_fingerprint);
            Intrinsics.checkNotNullExpressionValue(fingerprintTitle, "getString(...)");
            // show the first 16 characters in groups of four
            String shortened = StringsKt.take(fingerprintText, 16);
            int length = shortened.length();
            // Capacity is the group count rounded up, e.g. 16 characters give 4 groups and 10 give
            // 3.
            ArrayList groups = new ArrayList<>(length / 4 + (length % 4 == 0 ? 0 : 1));
            int end;
            // Each pass takes up to four characters and clamps the last slice to the end, e.g.
            // "abcdefghij" gives "abcd", "efgh", "ij". The start >= 0 test stops the loop if start
            // + 4 ever overflows.
            for (int start = 0; start >= 0 && start < length; start = end) {
                end = start + 4;
                CharSequence chunk = shortened.subSequence(start, end >= 0 && end <= length ? end : length);
                Intrinsics.checkNotNullParameter(chunk, "it");
                groups.add(chunk.toString());
            }
            InfoRow[] rows = new InfoRow[2];
            // Groups are joined with single spaces, so 16 characters show as four blocks such as
            // "abcd efgh ijkl mnop".
            rows[0] = new InfoRow(fingerprintTitle, CollectionsKt.joinToString(groups, " ", "", "", -1, "...", null), true);
            String keyStateTitle = context.getString(R.string.diagnostics_title_key_state);
            Intrinsics.checkNotNullExpressionValue(keyStateTitle, "getString(...)");
            // The key-state row comes second and shows the mapped level text.
            rows[1] = new InfoRow(keyStateTitle, levelText, false);
            list = CollectionsKt.listOf(rows);
        }
        return list;
    }
}
