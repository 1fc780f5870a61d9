/*
 * Shows the delivery site in a full-screen WebView and gives its scripts Puente as window.Beam.
 * Through Puente the page drives app updates with Actualizador and starts or stops location
 * sharing with UbicacionService. Bridge calls move to the UI thread before they touch Actualizador
 * or ask for permissions, and update states return to the page as a JSON argument to
 * window.alActualizar. A share that still needs permission waits in tokenPendiente and
 * urlPendiente until onRequestPermissionsResult.
 */
package pe.valmerex.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

/* Muestra el sitio de reparto y le da a su página el puente con la app. */
public class MainActivity extends Activity {

  /**
   * Request code that onRequestPermissionsResult checks, so it reacts only to its own location
   * request.
   */
  private static final int PEDIDO_UBICACION = 1;

  private WebView web;
  private Actualizador actualizador;
  /**
   * Token and URL waiting for a permission answer. They are null when no request is in flight, and
   * then onRequestPermissionsResult ignores stray results.
   */
  private String tokenPendiente;
  private String urlPendiente;

  @Override protected void onCreate(Bundle guardado) {
    super.onCreate(guardado);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // Sin un WebViewClient propio, los enlaces del sitio se abrirían en el navegador.
    web.setWebViewClient(new WebViewClient());
    // Aviso también llega desde el hilo de la descarga: la página lo recibe en el hilo de la UI.
    actualizador = new Actualizador(this, json -> runOnUiThread(() -> web.evaluateJavascript(
        "window.alActualizar && window.alActualizar(" + json + ")", null)));
    web.addJavascriptInterface(new Puente(), "Beam");
    setContentView(web);
    web.loadUrl(BuildConfig.SITIO);
  }

  /* Lo que la página del sitio llama como window.Beam. */
  class Puente {
    @JavascriptInterface public void actualizar(String url, int version) {
      // JavascriptInterface methods run on a WebView background thread, so the update is handed to
      // the UI thread.
      runOnUiThread(() -> actualizador.actualizar(url, version));
    }

    /**
     * Answers directly on the bridge thread, because the page needs the boolean back at once.
     */
    @JavascriptInterface public boolean listo(int version) { return actualizador.listo(version); }

    @JavascriptInterface public void compartirUbicacion(String token, String url) {
      runOnUiThread(() -> compartir(token, url));
    }

    @JavascriptInterface public void dejarDeCompartir() { UbicacionService.detener(MainActivity.this); }
  }

  private boolean tiene(String permiso) {
    return checkSelfPermission(permiso) == PackageManager.PERMISSION_GRANTED;
  }

  private void compartir(String token, String url) {
    if (tiene(Manifest.permission.ACCESS_FINE_LOCATION) || tiene(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      UbicacionService.iniciar(this, token, url);
      return;
    }
    // Se comparte cuando el usuario concede la ubicación (onRequestPermissionsResult).
    tokenPendiente = token;
    urlPendiente = url;
    String[] permisos = {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
    // Las notificaciones se piden desde API 33, para que el aviso del servicio se vea.
    requestPermissions(Build.VERSION.SDK_INT >= 33 ? permisos : Arrays.copyOf(permisos, 2),
        PEDIDO_UBICACION);
  }

  @Override public void onRequestPermissionsResult(int pedido, String[] permisos, int[] resultados) {
    if (pedido != PEDIDO_UBICACION || tokenPendiente == null) return;
    // Starts sharing at the first granted permission that is not notifications, so coarse location
    // alone is enough: for fine, coarse and notifications with results denied, granted, denied,
    // sharing starts at index 1.
    for (int i = 0; i < permisos.length; i++) {
      if (resultados[i] == PackageManager.PERMISSION_GRANTED
          && !Manifest.permission.POST_NOTIFICATIONS.equals(permisos[i])) {
        UbicacionService.iniciar(this, tokenPendiente, urlPendiente);
        break;
      }
    }
    // Cleared whatever the answer, so a denial drops the request, and so does an empty result,
    // where the loop never runs.
    tokenPendiente = null;
    urlPendiente = null;
  }

  /* Al volver del permiso de instalación o del instalador. */
  @Override public void onWindowFocusChanged(boolean conFoco) {
    super.onWindowFocusChanged(conFoco);
    if (conFoco) actualizador.alVolver();
  }
}
