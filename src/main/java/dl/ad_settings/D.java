/*
 * Constants for the ad-settings module: version, file-name ID, log tag and a debug switch.
 */
package dl.ad_settings;

public final class D {
  public static final String VERSION = "0.5.11";
  public static final String ID = "da81f734-48e77d89-cdc1cfbc-1f41cd0a.ad-settings";
  public static final String TAG = "dl-as::" + VERSION;
  public static boolean DEBUG = false;

  private D() {}
}
