package app.baseline;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torikumi.app";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "https://api.example/torikumi/";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.0";
}
