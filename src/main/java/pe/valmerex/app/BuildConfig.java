package pe.valmerex.app;

/**
 * Configuración de compilación.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "pe.valmerex.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.5.0";
  public static final String SITIO = "https://sitio-reparto.example";
  /** Cliente web OAuth de Google. */
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
