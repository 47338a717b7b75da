/*
 * Abstract holder for a byte code and a byte array, with a process step defined by subclasses.
 */
package app.dratelor;

abstract public class BytePayload {
    public byte code;

    public abstract void process();

    public byte[] data;

}
