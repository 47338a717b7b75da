package app.dratelor;

/**
 * Declares no members of its own; everything comes from BaseOptions.
 */
@Keep2
public final class DefaultOptions extends BaseOptions {

}
