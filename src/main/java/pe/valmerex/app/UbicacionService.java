/*
 * Runs a foreground location service that posts the device's position as JSON, with a token, to a
 * stored URL, and stops when the server declines further positions. iniciar saves the token and
 * URL in the rastreo preferences before starting the service, and onStartCommand reads them back,
 * so a restart by the system under START_STICKY still finds them. Updates from the GPS and network
 * providers feed onLocationChanged, which keeps the latest fix and sends it at most every 10
 * seconds. A heartbeat on the main looper resends the last fix when updates go quiet. detener
 * clears the preferences and stops the service, and onDestroy removes the listener and the
 * heartbeat.
 */
package pe.valmerex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/* Comparte la ubicación del repartidor mientras su entrega está en camino. */
public class UbicacionService extends Service implements LocationListener {

  /**
   * Action of the notification's stop button; onStartCommand turns it into a call to detener.
   */
  static final String ACCION_DETENER = "pe.valmerex.app.DETENER_UBICACION";
  /**
   * Static and volatile so other classes in the package can read the running state; it also stops
   * a repeated onStartCommand from registering location listeners twice.
   */
  static volatile boolean activo = false;

  private static final String CANAL = "beam_ubicacion";
  private static final int ID_AVISO = 4242;
  /**
   * Base interval: a fix is sent at most every 10 s, and the heartbeat checks every 15 s (CADA_MS
   * * 3 / 2) but resends only after 30 s (CADA_MS * 3) without a send.
   */
  private static final long CADA_MS = 10_000;

  /**
   * Location callbacks, the heartbeat and the stop after a server refusal all run on the main
   * looper through this handler.
   */
  private final Handler hilo = new Handler(Looper.getMainLooper());
  private LocationManager gps;
  private String token;
  private String url;
  private Location ultima;
  private long ultimoEnvio = 0;
  /**
   * Written by the sending thread and read on the main thread, so only one POST is in flight; a
   * send requested meanwhile is skipped, though ultima still updates.
   */
  private volatile boolean enviando = false;

  /**
   * Credentials are saved before starting so that onStartCommand can read them, even on a system
   * restart with a null intent; from API 26 the start must go through startForegroundService.
   */
  static void iniciar(Context ctx, String token, String url) {
    ctx.getSharedPreferences("rastreo", MODE_PRIVATE).edit()
        .putString("token", token).putString("url", url).apply();
    Intent i = new Intent(ctx, UbicacionService.class);
    if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
  }
  /**
   * Clearing the preferences first means a later restart finds no token and stops itself.
   */
  static void detener(Context ctx) {
    ctx.getSharedPreferences("rastreo", MODE_PRIVATE).edit().clear().apply();
    ctx.stopService(new Intent(ctx, UbicacionService.class));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification's stop button arrives here as a start command carrying ACCION_DETENER.
    if (intent != null && ACCION_DETENER.equals(intent.getAction())) { detener(this); return START_NOT_STICKY; }
    SharedPreferences p = getSharedPreferences("rastreo", MODE_PRIVATE);
    token = p.getString("token", null);
    url = p.getString("url", null);
    boolean conPermiso = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    // Without a stored token and URL, or without any location permission, the service stops and
    // asks not to be restarted.
    if (token == null || url == null || !conPermiso) { stopSelf(); return START_NOT_STICKY; }

    Notification aviso = crearAviso();
    // From API 29 the foreground start declares the location service type.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(ID_AVISO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else startForeground(ID_AVISO, aviso);

    // Listeners and the heartbeat are set up only on the first start; later start commands just
    // refresh the token, the URL and the notification.
    if (!activo) {
      activo = true;
      gps = (LocationManager) getSystemService(LOCATION_SERVICE);
      try {
        if (gps.isProviderEnabled(LocationManager.GPS_PROVIDER))
          gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10f, this, Looper.getMainLooper());
        if (gps.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
          gps.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 20f, this, Looper.getMainLooper());
        // The last known fix, GPS first, is handed on right away so a position goes out before the
        // first update.
        Location conocida = gps.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (conocida == null) conocida = gps.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (conocida != null) onLocationChanged(conocida);
      } catch (SecurityException se) { stopSelf(); return START_NOT_STICKY; }
      // Latido: si el GPS se queda callado un momento, reenvía la última conocida.
      hilo.postDelayed(latido, CADA_MS * 3 / 2);
    }
    return START_STICKY;
  }

  private final Runnable latido = new Runnable() {
    @Override public void run() {
      // Resends the same last fix only once about 30 s have passed without any send; a fresh fix
      // usually resets ultimoEnvio first.
      if (ultima != null && System.currentTimeMillis() - ultimoEnvio >= CADA_MS * 3) enviar(ultima);
      // Reposts itself, so it keeps running until onDestroy removes it.
      hilo.postDelayed(this, CADA_MS * 3 / 2);
    }
  };

  @Override public void onLocationChanged(Location l) {
    // A network fix is dropped while the kept fix came from GPS unless it is at least 30 s newer,
    // so a coarse position does not replace a precise one. For example, after a GPS fix at t=0 a
    // network fix at 20 s is dropped and one at 35 s is kept.
    if (ultima == null || l.getProvider() == null || !l.getProvider().equals(LocationManager.NETWORK_PROVIDER)
        || !LocationManager.GPS_PROVIDER.equals(ultima.getProvider())
        || l.getTime() - ultima.getTime() >= 30_000) {
      ultima = l;
      // A kept fix is sent only if 10 s have passed since the last send; otherwise the heartbeat
      // may resend it later.
      if (System.currentTimeMillis() - ultimoEnvio >= CADA_MS) enviar(l);
    }
  }

  private void enviar(Location l) {
    if (enviando || token == null || url == null) return;
    // Flag and timestamp are set on the main thread before the worker starts, so callbacks
    // arriving meanwhile see the send as in progress.
    enviando = true; ultimoEnvio = System.currentTimeMillis();
    new Thread(() -> {
      boolean seguir = true;
      HttpURLConnection con = null;
      try {
        // Missing accuracy, speed or bearing are sent as JSON null instead of being left out.
        JSONObject body = new JSONObject()
            .put("token", token).put("lat", l.getLatitude()).put("lng", l.getLongitude())
            .put("precision", l.hasAccuracy() ? Float.valueOf(l.getAccuracy()) : JSONObject.NULL)
            .put("velocidad", l.hasSpeed() ? Float.valueOf(l.getSpeed()) : JSONObject.NULL)
            .put("rumbo", l.hasBearing() ? Float.valueOf(l.getBearing()) : JSONObject.NULL);
        con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(10_000); con.setReadTimeout(10_000);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("User-Agent", "BeamApp/2.0 Android");
        con.setRequestProperty("ngrok-skip-browser-warning", "1");
        try (OutputStream out = con.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int codigo = con.getResponseCode();
        // Error responses are read from the error stream, so their body can still carry seguir.
        InputStream entrada = codigo < 400 ? con.getInputStream() : con.getErrorStream();
        if (entrada != null) {
          try (Scanner sc = new Scanner(entrada, "UTF-8").useDelimiter("\\A")) {
            String respuesta = sc.hasNext() ? sc.next() : "";
            // A reply with seguir false ends sharing, while an empty body or a missing field keeps
            // it going. A body that is not JSON throws into the empty catch and leaves seguir
            // true.
            if (!respuesta.isEmpty()) seguir = new JSONObject(respuesta).optBoolean("seguir", true);
          }
        }
        // A 404 stops sharing when its body was empty or parsed without error.
        if (codigo == 404) seguir = false;
      } catch (Exception ignorar) {}
      finally { if (con != null) con.disconnect(); enviando = false; }
      // Stopping is posted to the main looper, and detener gets the service as its Context.
      if (!seguir) hilo.post(() -> detener(this));
    }).start();
  }

  private Notification crearAviso() {
    NotificationManager nm = getSystemService(NotificationManager.class);
    // The channel is created once, at low importance, on API 26 and later where channels exist.
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CANAL) == null) {
      NotificationChannel c = new NotificationChannel(CANAL, "Ubicación del reparto", NotificationManager.IMPORTANCE_LOW);
      c.setDescription("Se muestra mientras compartes tu ubicación con el cliente");
      nm.createNotificationChannel(c);
    }
    // Request codes 0 and 1 keep the open and stop PendingIntents distinct; both are immutable.
    PendingIntent abrir = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent detener = PendingIntent.getService(this, 1,
        new Intent(this, UbicacionService.class).setAction(ACCION_DETENER),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CANAL) : new Notification.Builder(this);
    return b
        .setSmallIcon(R.drawable.ic_notification_icon)
        .setContentTitle("Compartiendo tu ubicación")
        .setContentText("El cliente ve por dónde vas. Se detiene sola al entregar.")
        .setColor(0xFF1D4ED8).setOngoing(true).setContentIntent(abrir)
        .addAction(new Notification.Action.Builder(null, "Dejar de compartir", detener).build())
        .build();
  }

  /**
   * Resetting activo lets a later start register listeners again; the heartbeat and location
   * updates are removed here.
   */
  @Override public void onDestroy() {
    activo = false; hilo.removeCallbacks(latido);
    if (gps != null) try { gps.removeUpdates(this); } catch (SecurityException ignorar) {}
    super.onDestroy();
  }
  @Override public IBinder onBind(Intent i) { return null; }
  /**
   * Provider changes are ignored, so a provider enabled later is only subscribed when the service
   * starts fresh.
   */
  @Override public void onProviderEnabled(String p) {}
  @Override public void onProviderDisabled(String p) {}
  @Override public void onStatusChanged(String p, int s, Bundle e) {}
}
