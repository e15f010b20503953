package app;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig
{
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.example.la_biblia_reina_valera";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "defUi1";
    public static final String FLAVOR_FIRST = "def";
    public static final String FLAVOR_LAST = "ui1";
    public static final String VERSION_NAME = "1.2.0";
    public static final int VERSION_CODE = 44;

    public static final boolean TEST_ALARMS = false;
    public static final boolean FOR_TAKING_SCREENSHOTS = false;
    public static final boolean HAS_ALL_CATEGORIES = false;

    public static final boolean NO_ADS = false;
    public static final boolean NO_FIREBASE = false;
}
