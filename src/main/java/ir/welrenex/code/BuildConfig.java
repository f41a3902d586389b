package ir.welrenex.code;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "ir.welrenex.code";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "direct";

  public static final int VERSION_CODE = 30;

  public static final String VERSION_NAME = "2.0.10";

  public static final String IAB_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCdPi4tfAPD2JOcAzFs7IC5VjZTHoRXfzqwle9SQlHQ9WAf6ArfgUdqOCzKpq2E2hA2Z9NfVdwpVi1QKpHxFuvwbDgUHuvzqNDbmXg9DTNwdpbfhMpz/yfJpK8fQSFKS8tnBhD5A7OeUTyJUP9K6WitanZ1sje4Fw0Uqc2BBiittQIDAQAB";
}
