package suppress

import java.lang.reflect.Method

/** Throwable.addSuppressed looked up once by reflection; null where the platform lacks it. */
object SuppressedMethodCache {
    val method: Method? = runCatching { Throwable::class.java.getMethod("addSuppressed", Throwable::class.java) }.getOrNull()
}
