package d.kib;

/**
 * The Byte size constants for conversions to bigger and/or smaller units
 * of memory and storage sizes in Bytes.
 * <p>
 * The binary system uses 1 Kibi byte(KiB)(2^10) = 1024 bytes, whereas
 * the decimal one uses 1 Kilobyte(KB)  (10^3)  = 1000 bytes.
 */

public final class K {

	public static final String CODE_NAME = "kib";
	public static final String NAME      = "KiB";

	public static final String VERSION_NAME = "0.2.1";
	public static final String RELEASE_DATE = "June 10th, 2020";
	public static final String ID           = "c202dbfc-9b4c77a4-edfe6c4a-d0fa7feb";
	public static final String TAG          = NAME + "::" + VERSION_NAME;

	// Binary Prefixes for Byte sizes only
	public static final int         KIB = (int) Math.pow(2, 10);
	public static final int         MIB = (int) Math.pow(2, 20);
	public static final int         GIB = (int) Math.pow(2, 30);
	public static final long        TIB = (long) Math.pow(2, 40);
	public static final long        PIB = (long) Math.pow(2, 50);
	public static final long        EIB = (long) Math.pow(2, 60);
	public static final float       ZIB = (float) Math.pow(2, 70);
	public static final float       YIB = (float) Math.pow(2, 80);

	private K() {
		// intentionally blank
	}

	/**
	 * Formats a byte count using binary prefixes (KiB, MiB, ...)
	 */
	public static String
	format(double bytes) {
		bytes = Math.abs(bytes);

		// Fractions are truncated, so 1023.9 prints as "1023 bytes".
		if (bytes < 1024)
			return Integer.toString((int) bytes) + " bytes";

		// Power of 1024: 1536 bytes gives log2 10.58, floor(1.058) = 1, so "1.50 KiB".
		double suff_pow = Math.floor(Math.log(bytes) / Math.log(2) / 10.0);
		// Index is one below the power; capped at 7 for 'Y'.
		int S = Math.min((int) suff_pow - 1, 7);
		final char[] sizes = {'K', 'M', 'G', 'T', 'P', 'E', 'Z', 'Y'};
		String suff = Character.toString(sizes[S]) + "iB";

		// Keeps the divisor in step with the capped suffix, so values past YiB print as large YiB
		// counts.
		if (suff_pow > 8)
			suff_pow = 8;

		return String.format("%.2f %s", bytes / Math.pow(1024, suff_pow), suff);
	}

	/**
	 * Formats a byte count using decimal prefixes (kB, MB, ...)
	 */
	public static String
	formatAsDecimal(double bytes) {
		bytes = Math.abs(bytes);

		if (bytes < 1000)
			return Integer.toString((int) bytes) + " bytes";

		// 1500 bytes gives log10 3.18 / 3 - 1 = 0.06, floor 0, so "1.50 kB".
		int S = Math.min(7, (int) Math.floor((Math.log10(bytes) / 3.0 - 1)));
		final char[] sizes = {'k', 'M', 'G', 'T', 'P', 'E', 'Z', 'Y'};
		String suff = Character.toString(sizes[S]) + "B";

		return String.format("%.2f %s", bytes / Math.pow(10, (S + 1) * 3), suff);
	}
}
