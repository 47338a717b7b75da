/*
 * Declares no members of its own and only implements Marker3.
 */
package app.dratelor;

final class EmptyMarker implements Marker3 {
}
