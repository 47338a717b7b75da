package app.dratelor;

/**
 * Base of BaseLayout; it has no members.
 */
public class BaseLayoutParent {
}
