package pellevan.saykit.billing

/**
 * Holder whose static initialization Defaults triggers.
 */
object Flags
