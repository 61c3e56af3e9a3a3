package ir.tapsell.tapsellvideosdk;

/**
 * The permission string is identical to the other Manifest classes here.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.sampleapp.permission.C2D_MESSAGE";
  }
}
