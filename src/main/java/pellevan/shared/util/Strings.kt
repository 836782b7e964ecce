/*
 * Holds one shared top-level constant; being const, it can appear in annotations.
 */
package pellevan.shared.util

public const val emptyString: String = ""
