package functions;

import kotlin.jvm.functions.Function0;

/** The app's no-argument callback: a Kotlin {@code () -> Any?}, so Kotlin and Java share it. */
public interface ActionCallback extends Function0<Object> {
}
