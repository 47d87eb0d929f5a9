package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.JAD;

import java.util.Iterator;
import java.util.List;

/**
 * A check of a MIDlet suite against the limits of the device. A failing check prints a WARNING
 * and returns a non-zero code of its own; it does not stop the launch.
 */
abstract class JADJARCheck {

  /** Returns 0 when the suite passes. */
  abstract int check(JAD jad);

  /**
   * Runs every check, so that each warning shows. Returns 0 when all passed or the list is null,
   * else the code of the last check that failed.
   */
  static int performChecks(JAD jad, List checks) {
    int result = 0;
    if (checks == null) {
      return result;
    }
    for (Iterator i = checks.iterator(); i.hasNext(); ) {
      int code = ((JADJARCheck) i.next()).check(jad);
      if (code != 0) {
        result = code;
      }
    }
    return result;
  }
}
