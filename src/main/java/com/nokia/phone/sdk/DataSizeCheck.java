/*
 * Checks the JAD's MIDlet-Data-Size against a limit. It returns 0 when the attribute is absent or
 * within the limit, 5 with a warning when larger (40000 over 32200), and 1 when unparseable.
 */
package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.JAD;

class DataSizeCheck extends JADJARCheck {
  private long data_max;

  DataSizeCheck(long data_max) {
    this.data_max = data_max;
  }

  int check(JAD jad) {
    try {
      if (jad.getAttribute("MIDlet-Data-Size") == null) {
        return 0;
      }

      if (Integer.parseInt(jad.getAttribute("MIDlet-Data-Size")) > data_max) {
        System.out.println("WARNING: Midlet-Data-Size is too large for actual device");
        return 5;
      }
      return 0;
    } catch (NumberFormatException e) {
      return 1;
    } catch (Exception e) {
      return 1;
    }
  }
}
