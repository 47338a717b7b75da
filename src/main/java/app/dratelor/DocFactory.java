package app.dratelor;

/**
 * Factory that DocBuilder keeps; DocElement.defaultFactory is used when none is given.
 */
public interface DocFactory {
}
