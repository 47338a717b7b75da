package app.dratelor;

/**
 * Marks a type that a shrinker must keep.
 */
@interface Keep2 {
}
