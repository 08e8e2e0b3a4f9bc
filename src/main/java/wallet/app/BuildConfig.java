package wallet.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DEVICE_KEY = "";
    public static final boolean DEV_NETWORKS = false;
    public static final String FLAVOR = "prod";
    public static final String SERVER = "https://api.example";
    public static final int VERSION_CODE = 84;
    public static final String VERSION_NAME = "1.0.83";
}
