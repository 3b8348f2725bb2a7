/*
 * Holds the cloud-to-device message permission name as a constant under Manifest.permission.
 */
package nl.p2000.alarmfase1;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "nl.p2000.alarmfase1.permission.C2D_MESSAGE"; 
  }
}
