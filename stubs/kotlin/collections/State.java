// Stand-in for the Kotlin standard library's internal kotlin.collections.State (package-private there, so the served stdlib can't be used): the two states the code names.
package kotlin.collections;

public enum State {
    Ready,
    Done
}
