/*
 * Wraps a Stack of e items with push, pop and emptiness checks. releaseAll calls 鸩疱颂 on every held
 * item and then empties the stack.
 */
package app.dratelor;

import com.alipay.sdk.m.x.e;

import java.util.Stack;

public class EntryStack {

    public Stack<e> stack;

    public EntryStack() {
        stack = new Stack<>();
    }

    /**
     * Stack.pop throws EmptyStackException on an empty stack, so callers should check isEmpty
     * first.
     */
    public e pop() {
        return stack.pop();
    }

    public void push(e item) {
        stack.push(item);
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public void releaseAll() {
        if (isEmpty()) {
            return;
        }
        for (e entry : stack) {
            entry.鸩疱颂();
        }
        stack.clear();
    }
}
