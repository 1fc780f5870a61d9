/*
 * Follows UbicacionService from the page's compartirUbicacion call to positions arriving at a
 * local ServidorReparto that knows a single delivery, t1. Robolectric does not run started
 * services, so compartir builds the service from the intent MainActivity sent. Tests then feed in
 * locations and move the looper clock with pasar to check the notification, the sending rules, the
 * heartbeat and each way the service stops. After each stop the rastreo preferences must be empty.
 */
package pe.valmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import servidor.ServidorReparto;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "pe.valmerex.app")
public class UbicacionServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private ServidorReparto servidor;
  private MainActivity actividad;
  private ServiceController<UbicacionService> servicio;

  @Before public void preparar() throws Exception {
    // El reloj de Robolectric empieza en 100 ms; el del teléfono da la hora real.
    SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
    // No file folder, since only /ubicacion is used, and t1 is the only token that gets 200
    // replies.
    servidor = new ServidorReparto(null, "t1");
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After public void cerrar() {
    if (servicio != null) servicio.destroy();
    servidor.close();
  }

  /* Comparte desde la página y corre el servicio que Android arrancaría. */
  private UbicacionService compartir(String token) {
    MainActivityTest.puente(actividad).compartirUbicacion(token, servidor.url("/ubicacion"));
    servicio = Robolectric.buildService(UbicacionService.class, shadowOf(app).getNextStartedService());
    // Flags 0 and start id 1, as for a first start.
    return servicio.create().startCommand(0, 1).get();
  }

  private static void esperar(Callable<Boolean> condicion) throws Exception {
    for (int i = 0; i < 500; i++) {
      if (condicion.call()) return;
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    fail();
  }

  private static void pasar(long segundos) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
  }

  private static Location fijo(String proveedor, double lat, long segundo) {
    Location l = new Location(proveedor);
    l.setLatitude(lat);
    l.setLongitude(-77.0);
    // Wall time and elapsed time both move with segundo, so fijo(..., 10) is ten seconds after
    // fijo(..., 0).
    l.setTime(1_000_000 + segundo * 1000);
    l.setElapsedRealtimeNanos(segundo * 1_000_000_000L);
    return l;
  }

  /* Espera que el servidor tenga tantas posiciones y que el servicio haya leído la respuesta. */
  private void esperarEnvios(int cuantos) throws Exception {
    // Reflection on the service's private flag, which is set while a send is in flight.
    Field enviando = UbicacionService.class.getDeclaredField("enviando");
    enviando.setAccessible(true);
    esperar(() -> servidor.recorrido("t1").size() == cuantos && !enviando.getBoolean(servicio.get()));
  }

  private double lat(int envio) throws Exception {
    return servidor.recorrido("t1").get(envio).getDouble("lat");
  }

  private void esperarDetenido() throws Exception {
    esperar(() -> {
      Intent detenido = shadowOf(app).getNextStoppedService();
      return detenido != null
          && UbicacionService.class.getName().equals(detenido.getComponent().getClassName());
    });
    assertTrue(app.getSharedPreferences("rastreo", 0).getAll().isEmpty());
  }

  @Test public void comparteDesdeLaPaginaHastaElServidor() throws Exception {
    UbicacionService s = compartir("t1");
    Notification aviso = shadowOf(s).getLastForegroundNotification();
    assertEquals("beam_ubicacion", aviso.getChannelId());
    assertEquals("Dejar de compartir", aviso.actions[0].title);
    assertEquals(MainActivity.class.getName(),
        shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());

    LocationManager lm = app.getSystemService(LocationManager.class);
    shadowOf(lm).simulateLocation(fijo(LocationManager.GPS_PROVIDER, -12.05, 0));
    esperarEnvios(1);
    // Moves the looper clock past the 10 s gap, so the next fix is sent.
    pasar(10);
    shadowOf(lm).simulateLocation(fijo(LocationManager.GPS_PROVIDER, -12.06, 10));
    esperarEnvios(2);
    assertEquals(-12.05, lat(0), 1e-9);
    assertEquals(-12.06, lat(1), 1e-9);
    assertEquals("t1", servidor.recorrido("t1").get(1).getString("token"));
  }

  @Test public void elServidorTerminaElRastreo() throws Exception {
    UbicacionService s = compartir("t1");
    // From here on the server answers seguir false, so the next send stops the service.
    servidor.entregada("t1");
    s.onLocationChanged(fijo(LocationManager.GPS_PROVIDER, -12.05, 0));
    esperarDetenido();

    servicio.destroy();
    // An unknown token gets a 404 reply, which also stops the service.
    s = compartir("desconocido");
    s.onLocationChanged(fijo(LocationManager.GPS_PROVIDER, -12.05, 0));
    esperarDetenido();
  }

  @Test public void seDetieneDesdeLaPaginaYDesdeElAviso() throws Exception {
    UbicacionService s = compartir("t1");
    MainActivityTest.puente(actividad).dejarDeCompartir();
    esperarDetenido();

    Intent accion = shadowOf(shadowOf(s).getLastForegroundNotification().actions[0].actionIntent)
        .getSavedIntent();
    servicio.destroy();
    compartir("t1");
    // Delivering the notification's action again as a new start command stops sharing.
    servicio.withIntent(accion).startCommand(0, 2);
    esperarDetenido();
  }

  @Test public void sinTokenSeDetieneEnSeguida() {
    servicio = Robolectric.buildService(UbicacionService.class).create().startCommand(0, 1);
    // Without a token, the service stops itself before it posts a foreground notification.
    assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
    assertNull(shadowOf(servicio.get()).getLastForegroundNotification());
  }

  @Test public void reglasDeEnvio() throws Exception {
    UbicacionService s = compartir("t1");
    s.onLocationChanged(fijo(LocationManager.GPS_PROVIDER, -1, 0));
    esperarEnvios(1);
    pasar(5);
    // Reemplaza la última pero no se envía: no han pasado 10 s.
    s.onLocationChanged(fijo(LocationManager.GPS_PROVIDER, -2, 5));
    // Red solo 29 s más nueva que el GPS: no la reemplaza.
    s.onLocationChanged(fijo(LocationManager.NETWORK_PROVIDER, -3, 34));
    // 29 s after the first send, the server still holds only one position.
    pasar(24);
    assertEquals(1, servidor.recorrido("t1").size());
    // El latido reenvía la última a los 30 s sin envíos.
    pasar(1);
    esperarEnvios(2);
    assertEquals(-2, lat(1), 0);
    pasar(11);
    // 35 s is 30 s newer than the GPS fix at 5 s, so this network fix replaces it and is sent, 11
    // s after the heartbeat.
    s.onLocationChanged(fijo(LocationManager.NETWORK_PROVIDER, -4, 35));
    esperarEnvios(3);
    assertEquals(-4, lat(2), 0);
  }
}
