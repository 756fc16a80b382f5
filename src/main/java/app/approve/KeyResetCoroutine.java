/*
 * Coroutine body that deletes both keystore entries if they exist and generates new EC key pairs
 * under the same aliases from the given seed. It resolves to Boolean true when every step returns
 * normally and false if any step throws. invoke runs the body at once through create and doResume,
 * with no suspension.
 */
package app.approve;

import java.security.KeyStore;
import java.util.List;

import app.ui.compat.CompatHelper;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.CoroutineScope;
import result.ResultFailure;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import suspend.SuspendLambdaBase;

public final class KeyResetCoroutine extends SuspendLambdaBase implements Function2<Object, Object, Object> {
    public Object result;
    /**
     * The seed is passed to both key generations; create copies it into each new instance.
     */
    public final byte[] seed;

    public KeyResetCoroutine(byte[] seed, Continuation continuation) {
        super(2, continuation);
        this.seed = seed;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        KeyResetCoroutine keyResetCoroutine = (KeyResetCoroutine) create((Continuation) continuation, (CoroutineScope) scope);
        return keyResetCoroutine.doResume(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation continuation, Object scope) {
        // The new instance carries the same seed, so every run uses the bytes this lambda was
        // built with.
        KeyResetCoroutine keyResetCoroutine = new KeyResetCoroutine(this.seed, continuation);
        keyResetCoroutine.result = scope;
        return keyResetCoroutine;
    }

    @Override
    public final Object doResume(Object obj) {
        Object outcome;
        CompatHelper.throwOnFailure(obj);
        byte[] seed = this.seed;
        try {
            // A null seed throws here and is caught below, so the result is false and no entry has
            // been deleted yet.
            Intrinsics.checkNotNull(seed);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded with a null parameter before aliases can be
            // queried or deleted.
            keyStore.load(null);
            // drop both keys before generating fresh ones
            for (String alias : (List<String>) CollectionsKt.listOf(new String[]{"zenrimex-go-device", "zenrimex-go-approve"})) {
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }
            // The device key is generated first with false and the approve key second with true,
            // both from the same seed. If the first call throws, the old entries are already gone
            // and the result is false.
            CompatHelper.generateEcKeyPair("zenrimex-go-device", false, seed);
            CompatHelper.generateEcKeyPair("zenrimex-go-approve", true, seed);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            // Every Throwable becomes a failure marker, so callers get false rather than an
            // exception.
            outcome = CompatHelper.createFailure(e);
        }
        return Boolean.valueOf(!(outcome instanceof ResultFailure));
    }
}
