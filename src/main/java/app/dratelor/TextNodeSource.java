/*
 * Declares an empty package-private interface that only extends DocElement.
 */
package app.dratelor;

interface TextNodeSource extends DocElement {
}
