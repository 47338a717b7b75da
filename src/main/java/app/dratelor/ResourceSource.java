/*
 * Interface that joins Loadable and Storable and adds no members of its own.
 */
package app.dratelor;

public interface ResourceSource extends Loadable, Storable {}
