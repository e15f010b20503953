/*
 * Builds AdMob ad requests that always register a fixed set of test devices, and caches whether
 * the current device is one of them. It also checks ad unit ID strings against a pattern.
 * isTestDevice relies on newAdRequest, which is the one place test devices are added, and reuses
 * its first answer for the life of the process.
 */
package app.ads2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AdMob {
    protected AdMob() {

    }

    /**
     * True on API level 14 and above.
     */
    public static boolean isSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    } // isSupported()

    public static final class TestApp {

        private TestApp(){
        }

        public static final String ID = "ca-app-pub-3940256099942544~3347511713";

        public static final String NATIVE_AD_ADVANCED_ID = "ca-app-pub-3940256099942544/2247696110";

        public static final String REWARDED_VIDEO_AD_ID = "ca-app-pub-3940256099942544/5224354917";
    }

    public static final String REGEX_APP_IDS = "^ca-app-pub-[0-9]+~[0-9]+$";

    public static final String REGEX_AD_UNIT_IDS = "^ca-app-pub-[0-9]+/[0-9]+$";

    /**
     * Extra test device IDs added to every request built by newAdRequest. IDs added after the
     * first isTestDevice call do not change its cached answer.
     */
    public static final Set<String> TEST_DEVICE_IDS = Collections.synchronizedSet(new HashSet<>());
    static {
        for (String id : new String[]{
                "B75D1B89DE372C3DCF0287461A28B904",
                "9DA5EBBAD6BD1A74FCB160791CF58CD3",
                "730C6AE9907F7D8C57F48E03B6E0E6BD",
                "2B7BF27154FF4AE81066AFFB796FA17A",
                "784D1D621525543268065F3009C2741A",
                "393755FDF0D7C123707792E1805F2B0D",
                "9607F5E87F920F4217CEDD00427CF6BB",
                "8CA4920F3F2FB8849B83DD12E26D055F",
                "ED7B1BA7EAA20AF7EA261090A007D9F0",
                "1CA34E41D21B5418CF8CB26132818310",
        })
            TEST_DEVICE_IDS.add(id);
    }

    private static final AtomicReference<Boolean> IS_TEST_DEVICE = new AtomicReference<>();

    /**
     * Asks a freshly built request whether this device is a test device. compareAndSet keeps the
     * first stored result if two threads race, so every caller sees the same answer.
     */
    public static boolean isTestDevice(Context context) {
        Boolean isTestDevice = IS_TEST_DEVICE.get();
        if (isTestDevice != null)
            return isTestDevice;

        AdRequest adRequest = newAdRequest();
        isTestDevice = adRequest.isTestDevice(context);
        return !IS_TEST_DEVICE.compareAndSet(null, isTestDevice) ? // do not overwrite first setting
                IS_TEST_DEVICE.get() : isTestDevice;
    }

    public interface AdRequestBuilderModifier {
        void modify(AdRequest.Builder builder);
    }

    public static AdRequest newAdRequest(String... testDevices) {
        return newAdRequest(null, testDevices);
    }

    /**
     * Test devices are added in order: the fixed one, then TEST_DEVICE_IDS, then the caller's. The
     * modifier runs last, so it sees the builder with all of them already added. A null varargs
     * array is skipped.
     */
    public static AdRequest newAdRequest(AdRequestBuilderModifier modifier, String... testDevices) {
        final AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        for (String device : TEST_DEVICE_IDS)
            builder.addTestDevice(device);
        if (testDevices != null)
            for (String device : testDevices)
                builder.addTestDevice(device);
        if (modifier != null)
            modifier.modify(builder);
        return builder.build();
    }

    /**
     * Null or empty IDs fail, and so does any ID containing nine zeros in a row. Otherwise the
     * whole string must match REGEX_AD_UNIT_IDS, so "ca-app-pub-12/34" passes while
     * "ca-app-pub-12~34" does not.
     */
    public static boolean isValidAdUnitId(String adUnitId) {
        return (!TextUtils.isEmpty(adUnitId) &&
                !adUnitId.contains("000000000") &&
                adUnitId.matches(REGEX_AD_UNIT_IDS));
    }
}
