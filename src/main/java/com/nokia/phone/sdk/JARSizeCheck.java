package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.JAD;

import java.io.File;

class JARSizeCheck extends JADJARCheck {
  private long jar_max;

  JARSizeCheck(long jar_max) {
    this.jar_max = jar_max;
  }

  /** Returns 0 when the JAR has at most jar_max bytes, 4 when it is larger. */
  int check(JAD jad) {
    if (new File(jad.getJarFileName()).length() > jar_max) {
      System.out.println("WARNING: JAR file is too large for actual device");
      return 4;
    }
    return 0;
  }
}
