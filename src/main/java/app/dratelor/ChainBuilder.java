package app.dratelor;

/**
 * Every append returns a builder, so calls can be chained.
 */
public interface ChainBuilder {
  /**
   * Builder that ignores everything appended to it
   */
  final ChainBuilder EMPTY = new NoOpChain();

  /**
   * Appends the string to this chain
   * @param string the string to be appended
   * @return this chain
   */
  ChainBuilder append(String string);

  /**
   * Appends the object to this chain
   * @param object the object to be appended
   * @return this chain
   */
  ChainBuilder append(Object object);

  /**
   * Appends the value wrapped with {@link ValueWrapper}
   * to this chain
   * @param value the wrapped value
   * @return this chain
   */
  ChainBuilder append(ValueWrapper value);

  /**
   * The implementation of {@link ChainBuilder} which does nothing.
   */
  final class NoOpChain implements ChainBuilder {
    /**
     * @return an empty string
     */
    @Override
    public String toString() {
      return "";
    }

    /**
     * @return an instance of {@link ChainBuilder.NoOpChain}
     */
    @Override
    public ChainBuilder append(Object object) {
      // Each append discards its input and returns this same object, and toString is always empty.
      return this;
    }

    /**
     * @return an instance of {@link ChainBuilder.NoOpChain}
     */
    @Override
    public ChainBuilder append(String string) {
      return this;
    }

    /**
     * @return an instance of {@link ChainBuilder.NoOpChain}
     */
    @Override
    public ChainBuilder append(ValueWrapper value) {
      return this;
    }
  }
}
