/*
 * Holds identifying constants for the net package: a mutable debug flag shared by callers, a name,
 * a version, a release marker and an identifier.
 */
package d.net;

public final class D {

	private D() {}


	public static boolean DEBUG = false;

	public static final String NAME      = "Net";
	public static final String CODE_NAME = "net";

	public static final String VERSION_NAME = "0.2.0";
	public static final String RELEASE_DATE = "May 6th, 2021";
	public static final String ID           = "7e4abd21-72fda3e8-89386093-eedef6b8"
											+ "-9cd54064-ee8400bf-10f29f1e-1deb3d32"
											+ "-750e3551-c2e015da-01eccb19-0fa4e29a"
											+ "-cbb97ada-10ec652e-e2690c52-fc4d51c4";

	/**
	 * Joins the code name and the version name with two colons.
	 */
	public static final String TAG = CODE_NAME + "::" + VERSION_NAME;


}
