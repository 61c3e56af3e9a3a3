package com.torbevo.mencherz.resources;

/**
 * The C2D_MESSAGE value is shared verbatim with all the other Manifest classes.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.sampleapp.permission.C2D_MESSAGE";
  }
}
