package app.auth

/**
 * How an auth server request ended: [Ok] with the reply's JSON, or one of the five failures. Not
 * sealed, as the Java class Ok implements it.
 */
interface ReplyState

/** No connection, or an I/O error on the way. */
data object ReplyNone : ReplyState

/** 401 or 403: the server does not accept this phone. */
data object ReplyUnauthorized : ReplyState

/** 400 with error "clock": the phone's clock is off. */
data object ReplyClockSkew : ReplyState

/** Any other reply, or a 200 whose body is not JSON. */
data object ReplyUnknown : ReplyState

/** 429: too many requests. */
data object ReplyRetry : ReplyState

typealias AuthOutcome = ReplyState
typealias NetworkErrorResult = ReplyNone
typealias UnauthorizedResult = ReplyUnauthorized
typealias ClockSkewResult = ReplyClockSkew
typealias FallbackResult = ReplyUnknown
typealias RateLimitedResult = ReplyRetry
