/*
 * Holds the package's shared debug switch, version string and log tag.
 */
package d.ju;

public final class D {

	private D() {}

	
	public static boolean DEBUG = false;

	public static final String VERSION = "0.4.2";
	public static final String TAG     = "JU::" + VERSION;

}
