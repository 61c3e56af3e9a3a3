/*
 * Holds one string constant naming the C2D_MESSAGE permission for lookups.
 */
package com.google.android.gms.appinvite.license;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.sampleapp.permission.C2D_MESSAGE";
  }
}
