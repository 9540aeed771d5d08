/*
 * Exposes one permission name as a string constant in a nested class.
 */
package com.bralevio.v2.rc;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.bralevio.wls_7953979036.rc.C2D_MESSAGE";
  }
}
