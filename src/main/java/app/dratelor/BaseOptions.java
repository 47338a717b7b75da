package app.dratelor;

/**
 * Base of DefaultOptions; it has no members.
 */
public class BaseOptions {
}
