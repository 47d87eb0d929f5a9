package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.JAD;

class JADandJARattribute extends JADJARCheck {
  private String name;
  private boolean mustMatch;

  /** The attribute must stand in both the JAD and the JAR's manifest, with equal values. */
  JADandJARattribute(String name) {
    this(name, true);
  }

  /** The attribute must stand in both; with mustMatch false their values may differ. */
  JADandJARattribute(String name, boolean mustMatch) {
    this.name = name;
    this.mustMatch = mustMatch;
  }

  /** Returns 0 when it passes, 2 when the attribute is missing and 3 when the values differ. */
  int check(JAD jad) {
    String jadValue = jad.getAttribute(name);
    String jarValue = jad.getJarAttribute(name);

    if (jadValue == null || jarValue == null) {
      System.out.println("WARNING: " + name + " is missing from the "
                         + (jadValue == null ? "JAD" : "JAR manifest"));
      return 2;
    }
    if (mustMatch && !jadValue.equals(jarValue)) {
      System.out.println("WARNING: " + name + " differs between JAD and JAR");
      return 3;
    }
    return 0;
  }
}
