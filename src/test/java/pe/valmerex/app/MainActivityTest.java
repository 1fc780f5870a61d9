/*
 * Checks MainActivity's startup and the location-sharing half of its bridge under Robolectric. It
 * covers the theme, the loaded site and the Beam interface, then how compartirUbicacion asks for
 * permissions and when it starts UbicacionService. The other test classes also use the static
 * helpers web and puente to reach the page and the bridge.
 */
package pe.valmerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String[] UBICACION = {
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  private final Application app = RuntimeEnvironment.getApplication();

  private MainActivity iniciar() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static WebView web(MainActivity actividad) {
    // setContentView makes the WebView the only child of the content frame, hence child 0.
    return (WebView) ((ViewGroup) actividad.findViewById(android.R.id.content)).getChildAt(0);
  }

  static MainActivity.Puente puente(MainActivity actividad) {
    // The shadow keeps the object registered with addJavascriptInterface, so tests call the bridge
    // methods directly, as the page would.
    return (MainActivity.Puente) shadowOf(web(actividad)).getJavascriptInterface("Beam");
  }

  @Test public void arrancaConElTemaYCargaElSitioConElPuente() {
    MainActivity actividad = iniciar();
    assertEquals(R.style.TemaBeam, actividad.getThemeResId());
    assertEquals(BuildConfig.SITIO, shadowOf(web(actividad)).getLastLoadedUrl());
    assertNotNull(puente(actividad));
  }

  @Test public void pideUbicacionYComparteAlConcederla() {
    shadowOf(app).denyPermissions(UBICACION);
    MainActivity actividad = iniciar();
    puente(actividad).compartirUbicacion("t1", "https://localhost/u");
    PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
    // Notifications are asked for too, which means the test runs at API 33 or higher.
    assertArrayEquals(new String[] {UBICACION[0], UBICACION[1], Manifest.permission.POST_NOTIFICATIONS},
        pedido.requestedPermissions);
    // Nothing starts while the request is pending.
    assertNull(shadowOf(app).getNextStartedService());
    // Only coarse location is granted, and that is enough to start sharing.
    actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_DENIED});
    assertEquals(UbicacionService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    // The token is in the rastreo preferences once sharing starts.
    assertEquals("t1", app.getSharedPreferences("rastreo", 0).getString("token", null));
  }

  @Test public void noComparteSiSeNiega() {
    shadowOf(app).denyPermissions(UBICACION);
    MainActivity actividad = iniciar();
    puente(actividad).compartirUbicacion("t1", "https://localhost/u");
    PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
    actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_GRANTED});
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void comparteEnSeguidaConPermiso() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    MainActivity actividad = iniciar();
    puente(actividad).compartirUbicacion("t1", "https://localhost/u");
    // With a location permission already held, sharing starts without any request.
    assertNull(shadowOf(actividad).getLastRequestedPermission());
    assertNotNull(shadowOf(app).getNextStartedService());
  }
}
