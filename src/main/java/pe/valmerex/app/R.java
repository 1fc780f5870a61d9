package pe.valmerex.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int fondo_arranque = 2131099667;
    public static int ic_notification_icon = 2131099676;
    public static int splash_logo = 2131099693;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
    public static int ic_maskable = 2131361793;
  }

  public static final class style {
    private style() {}

    public static int TemaBeam = 2131492864;
  }

  public static final class xml {
    private xml() {}

    public static int rutas_archivos = 2131623936;
  }
}
