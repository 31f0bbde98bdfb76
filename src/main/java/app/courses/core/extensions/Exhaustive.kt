package app.courses.core.extensions

/**
 * Turns a `when` statement into an expression, so the compiler insists that every case is covered.
 */
val <T> T.exhaustive: T
    get() = this
