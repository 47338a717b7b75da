/*
 * Class with no members, so it carries no state or behavior.
 */
package app.dratelor;

public class Marker2 {}
