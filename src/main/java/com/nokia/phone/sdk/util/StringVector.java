/*
 * Collects command-line arguments in order and renders them as an array or as one space-joined
 * line.
 */
package com.nokia.phone.sdk.util;

import java.util.Vector;

/**
 * A command line, one argument an element.
 */
public class StringVector {
  private Vector strings = new Vector();

  public void add(String s) {
    strings.addElement(s);
  }

  /** The arguments joined by spaces. */
  public String toString() {
    // No quoting is added, so ["a b", "c"] and ["a", "b", "c"] both print as "a b c".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < strings.size(); i++) {
      if (i > 0) {
        sb.append(' ');
      }
      sb.append(strings.elementAt(i));
    }
    return sb.toString();
  }

  public String[] toStringArray() {
    String[] array = new String[strings.size()];
    strings.copyInto(array);
    return array;
  }
}
