package app.dratelor;

/**
 * An item that an ItemCallback is told about; it has no members.
 */
public class Item {
}
