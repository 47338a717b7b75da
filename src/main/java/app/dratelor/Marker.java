/*
 * Declares no members, so implementing it adds no methods.
 */
package app.dratelor;

interface Marker {

}
