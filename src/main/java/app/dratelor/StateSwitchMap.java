/*
 * Lookup table from kotlin State ordinals to small case numbers, so code can switch over a State
 * with plain int cases.
 */
package app.dratelor;

import android.support.annotation.Keep;

import kotlin.collections.State;

// Maps State ordinals to switch case numbers.
@Keep
public final class StateSwitchMap {
  /**
   * Ordinals not set below stay 0, which matches no case.
   */
  public static final int[] $SwitchMap$kotlin$collections$State = new int[State.values().length];

  static {
    $SwitchMap$kotlin$collections$State[State.Done.ordinal()] = 1;
    $SwitchMap$kotlin$collections$State[State.Ready.ordinal()] = 2;
  }
}
