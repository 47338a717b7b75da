/*
 * Mutable holder that pairs a tab tag with its Fragment; the no-argument constructor leaves both
 * null.
 */
package app.dratelor;

import android.support.v4.app.Fragment;

public class TabInfo {
  public String tag;
  
  public Fragment fragment;
  
  public TabInfo() {}
  
  public TabInfo(String tag, Fragment fragment) {
    this.tag = tag;
    this.fragment = fragment;
  }
}
