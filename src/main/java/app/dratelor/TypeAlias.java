package app.dratelor;

import java.lang.reflect.Type;

/**
 * Declares no members; it only narrows java.lang.reflect.Type.
 */
@Keep2
interface TypeAlias extends Type {
}
