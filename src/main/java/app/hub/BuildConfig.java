package app.hub;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.11";
  public static final boolean OWNER = false;
  public static final String CFG_HUB = "";
  public static final String CFG_CODES = "";
  public static final String CFG_PUBDL = "";
  public static final String CFG_FEED = "";
  public static final String CFG_SWISH = "";
  public static final String CFG_VIPPS = "";
  public static final String CFG_HOSTS = "";
  public static final String CFG_STARTER = "";
}
