/*
 * Empty final class that declares no fields, constructors or methods of its own.
 */
package pellevan.saykit.billing;

public final class ReservedHolder {
}
