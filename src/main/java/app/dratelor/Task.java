/*
 * Single-method callback: implementers put their work in execute, which takes and returns nothing.
 */
package app.dratelor;

interface Task {

    void execute();

}
