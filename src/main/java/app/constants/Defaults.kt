package app.constants

object Defaults {
    /**
     * As a const val it is inlined into callers at compile time.
     */
    const val CODE = 0
}
