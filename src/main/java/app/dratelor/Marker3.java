/*
 * Declares an empty interface with no methods or constants.
 */
package app.dratelor;

public interface Marker3 {
}
