package rgmt.intrum.intrumcalls;

/**
 * Build values, as ACRA reads them for its reports.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "rgmt.intrum.intrumcalls";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
