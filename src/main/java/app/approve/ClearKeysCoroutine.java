/*
 * Coroutine body that calls CompatHelper.getOrCreateTotpKey once and resolves to Boolean true if
 * the call returned normally, or false if it threw. invoke builds a fresh instance through create
 * and runs doResume straight away with Unit, so the body finishes without suspending.
 */
package app.approve;

import app.ui.compat.CompatHelper;
import kotlinx.coroutines.CoroutineScope;
import result.ResultFailure;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import suspend.SuspendLambdaBase;

public final class ClearKeysCoroutine extends SuspendLambdaBase implements Function2<Object, Object, Object> {
    public Object result;

    public ClearKeysCoroutine(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ClearKeysCoroutine clearKeysCoroutine = (ClearKeysCoroutine) create((Continuation) continuation, (CoroutineScope) scope);
        return clearKeysCoroutine.doResume(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation continuation, Object scope) {
        ClearKeysCoroutine clearKeysCoroutine = new ClearKeysCoroutine(2, continuation);
        // Keeps the coroutine scope handed to create; doResume does not read it.
        clearKeysCoroutine.result = scope;
        return clearKeysCoroutine;
    }

    @Override
    public final Object doResume(Object obj) {
        Object outcome;
        // Rethrows if the resumed value is a failure, before any key work runs.
        CompatHelper.throwOnFailure(obj);
        try {
            CompatHelper.getOrCreateTotpKey();
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            // Any Throwable is turned into a failure marker, so the caller sees false instead of
            // an exception.
            outcome = CompatHelper.createFailure(e);
        }
        return Boolean.valueOf(!(outcome instanceof ResultFailure));
    }
}
