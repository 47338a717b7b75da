/*
 * A final Loader implementation that declares no members of its own.
 */
package app.dratelor;

public final class EmptyLoader implements Loader {
}
