package suspend;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

/**
 * Adapter for the coroutine bodies written in Java: Kotlin's SuspendLambda calls
 * create(value, completion) and invokeSuspend(result), which forward to create(completion, value)
 * and doResume(result).
 */
public abstract class SuspendLambdaBase extends SuspendLambda {
    protected SuspendLambdaBase(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    public abstract Continuation create(Continuation continuation, Object value);

    public abstract Object doResume(Object result);

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return create((Continuation) completion, value);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        return doResume(result);
    }
}
