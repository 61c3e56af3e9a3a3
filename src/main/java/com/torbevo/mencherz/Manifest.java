package com.torbevo.mencherz;

/**
 * The permission constant matches the one declared in every other package.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.sampleapp.permission.C2D_MESSAGE";
  }
}
