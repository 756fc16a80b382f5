package coroutine

import kotlin.coroutines.CoroutineContext

/** Folds one context element into the accumulated context. */
object ContextFoldOperation : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(acc: CoroutineContext, element: CoroutineContext.Element): CoroutineContext = acc + element
}
