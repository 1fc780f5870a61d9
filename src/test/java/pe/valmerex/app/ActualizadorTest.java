/*
 * Drives Actualizador end to end through MainActivity's bridge, against a local HTTPS
 * ServidorReparto that serves the build output folder. A WebView shadow records each script the
 * app evaluates, estados() turns those scripts into JSON, and esperarEstado polls while idling the
 * main looper so posts from the download thread get delivered. The tests cover the download,
 * permission and install sequence, harmless errors, resuming and discarding partial files, and
 * startup cleanup of the updates folder.
 */
package pe.valmerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import servidor.ServidorReparto;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActualizadorTest.ShadowWebViewConAvisos.class)
public class ActualizadorTest {

  /**
   * Relative to the test working directory. Its parent folder is handed to the server, so
   * /archivos/beam-15.apk serves this file.
   */
  private static final File APK_15 = new File("target/beam-15.apk");

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Folder where the app keeps its downloads; the tests seed files here and inspect them.
   */
  private final File carpeta = new File(app.getExternalFilesDir(null), "actualizaciones");
  private ServidorReparto servidor;
  private MainActivity actividad;

  @Before public void preparar() throws Exception {
    // Publica lo que hace la compilación: beam-15.apk y app.ap_, la app instalada (versión 14).
    servidor = new ServidorReparto(APK_15.getParentFile());
    carpeta.mkdirs();
  }

  @After public void cerrar() { servidor.close(); }

  private MainActivity.Puente iniciar() {
    actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    return MainActivityTest.puente(actividad);
  }

  /* Guarda en orden cada script que la app evalúa en la página. */
  @Implements(WebView.class)
  public static class ShadowWebViewConAvisos extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  private ShadowWebViewConAvisos pagina() { return Shadow.extract(MainActivityTest.web(actividad)); }

  /* Los estados que recibió la página, en orden. */
  private List<JSONObject> estados() throws Exception {
    List<JSONObject> estados = new ArrayList<>();
    for (String js : pagina().scripts) {
      // Cuts the argument out of the alActualizar call. It starts one character after the last
      // "({", which is the opening brace, and stops before the final parenthesis, so
      // window.alActualizar({"estado":"listo"}) yields {"estado":"listo"}.
      estados.add(new JSONObject(js.substring(js.lastIndexOf("({") + 1, js.length() - 1)));
    }
    return estados;
  }

  private List<String> nombresEstados() throws Exception {
    List<String> nombres = new ArrayList<>();
    for (JSONObject e : estados()) nombres.add(e.getString("estado"));
    return nombres;
  }

  private JSONObject esperarEstado(String estado) throws Exception {
    // Up to 500 rounds of 10 ms, about five seconds. Only the last state counts, and on timeout
    // the error lists every state name seen.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      List<JSONObject> estados = estados();
      JSONObject ultimo = estados.isEmpty() ? null : estados.get(estados.size() - 1);
      if (ultimo != null && estado.equals(ultimo.getString("estado"))) return ultimo;
      Thread.sleep(10);
    }
    throw new AssertionError(nombresEstados().toString());
  }

  @Test public void actualizaDesdeLaPagina() throws Exception {
    MainActivity.Puente puente = iniciar();
    puente.actualizar(servidor.url("/archivos/beam-15.apk"), 15);
    esperarEstado("permiso");
    List<String> nombres = nombresEstados();
    assertEquals(Arrays.asList("listo", "permiso"), nombres.subList(nombres.size() - 2, nombres.size()));
    assertEquals("descargando", nombres.get(0));
    // The first report has partial progress, and the one just before permiso reaches 100.
    assertTrue(estados().get(0).getInt("progreso") < 100);
    assertEquals(100, estados().get(nombres.size() - 2).getInt("progreso"));
    // Without install permission, the app opens the unknown-sources settings screen instead of the
    // installer.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        shadowOf(actividad).getNextStartedActivity().getAction());

    // Granting the permission and then regaining focus acts as the user coming back from settings.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    actividad.onWindowFocusChanged(true);
    esperarEstado("instalando");
    Intent instalador = shadowOf(actividad).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, instalador.getAction());
    assertEquals("content://pe.valmerex.app.archivos/actualizaciones/beam-15.apk",
        instalador.getData().toString());
    // The installer can read the APK only through this grant on the content URI.
    assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Regaining focus after the installer returns the state to listo, and listo(15) then reports
    // the version as ready.
    actividad.onWindowFocusChanged(true);
    esperarEstado("listo");
    assertTrue(puente.listo(15));

    pagina().scripts.clear();
    // The APK is already complete, so no download happens and listo is followed straight by
    // instalando.
    puente.actualizar(servidor.url("/archivos/beam-15.apk"), 15);
    esperarEstado("instalando");
    assertEquals(Arrays.asList("listo", "instalando"), nombresEstados());
    assertEquals(Intent.ACTION_VIEW, shadowOf(actividad).getNextStartedActivity().getAction());
  }

  @Test public void erroresInofensivos() throws Exception {
    MainActivity.Puente puente = iniciar();
    puente.actualizar(servidor.url("/archivos/beam-15.apk"), 14);
    esperarEstado("al-dia");
    // A plain http URL is rejected with an error instead of being downloaded.
    puente.actualizar("http://localhost/beam-15.apk", 15);
    assertEquals("Dirección no segura", esperarEstado("error").getString("error"));
  }

  @Test public void reanudaDescartaYRechaza() throws Exception {
    MainActivity.Puente puente = iniciar();
    byte[] apk = Files.readAllBytes(APK_15.toPath());
    // A 1000-byte partial makes the app ask for bytes=1000- and append the rest; the finished file
    // must equal the whole APK.
    Files.write(new File(carpeta, "beam-15.apk.part").toPath(), Arrays.copyOf(apk, 1000));
    puente.actualizar(servidor.url("/archivos/beam-15.apk"), 15);
    esperarEstado("permiso");
    assertEquals(Arrays.asList("bytes=1000-"), servidor.rangos);
    assertArrayEquals(apk, Files.readAllBytes(new File(carpeta, "beam-15.apk").toPath()));

    File parcial = new File(carpeta, "beam-16.apk.part");
    Files.write(parcial.toPath(), new byte[10]);
    puente.actualizar(servidor.url("/archivos/beam-16.apk"), 16);
    assertEquals("El servidor respondió 404", esperarEstado("error").getString("error"));
    // A failed download removes its partial file.
    assertFalse(parcial.exists());

    pagina().scripts.clear();
    // app.ap_ is served but is not an installable APK, so it is rejected and no beam-17.apk is
    // left behind.
    puente.actualizar(servidor.url("/archivos/app.ap_"), 17);
    assertEquals("El archivo descargado no es válido", esperarEstado("error").getString("error"));
    assertFalse(new File(carpeta, "beam-17.apk").exists());
  }

  @Test public void borraLasViejasAlIniciar() throws Exception {
    String[] nombres = {"beam-14.apk", "beam-13.apk.part", "otro.txt", "beam-15.apk", "beam-16.apk.part"};
    for (String nombre : nombres) new File(carpeta, nombre).createNewFile();
    iniciar();
    String[] quedan = carpeta.list();
    Arrays.sort(quedan);
    // With version 14 installed, only files for newer versions survive startup; the old APK, the
    // old partial and the unrelated file are deleted.
    assertArrayEquals(new String[] {"beam-15.apk", "beam-16.apk.part"}, quedan);
  }
}
