package com.nokia.phone.sdk;

import com.nokia.phone.sdk.util.JAD;

class JARattributeOneOf extends JADJARCheck {
  private String name;
  private String[] allowed;

  /** The manifest's value must be one of allowed; a null entry lets the attribute be absent. */
  JARattributeOneOf(String name, String[] allowed) {
    this.name = name;
    this.allowed = allowed;
  }

  /** Returns 0 when the value is allowed, 6 when it is not. */
  int check(JAD jad) {
    String value = jad.getJarAttribute(name);
    for (int i = 0; i < allowed.length; i++) {
      if (allowed[i] == null ? value == null : allowed[i].equals(value)) {
        return 0;
      }
    }
    System.out.println("WARNING: " + name + " " + value + " is not supported by actual device");
    return 6;
  }
}
