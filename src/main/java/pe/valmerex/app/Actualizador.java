/*
 * Checks for a newer build of this app, downloads its APK over HTTPS into app-specific external
 * storage, confirms the archive belongs to this package at the expected version code, and hands it
 * to the system installer. State changes reach the caller as small JSON strings through Aviso,
 * with states such as al-dia, descargando, listo, permiso, sin-permiso, instalando and error.
 * actualizar starts the work, and the download runs on its own thread before returning to the UI
 * thread to install. alVolver has to be called when the activity regains focus so that an install
 * waiting for the unknown-sources permission resumes.
 */
package pe.valmerex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/* Descarga y abre el instalador de las actualizaciones publicadas desde la app. */
class Actualizador {

  /**
   * Receives each status message as a JSON object string; descargar calls it from its background
   * thread, so an implementation must cope with calls off the UI thread.
   */
  interface Aviso {
    void enviar(String json);
  }

  private final Activity actividad;
  private final Aviso aviso;
  private final File carpeta;
  /**
   * Volatile because descargar writes these on its worker thread while actualizar reads them on
   * the caller's thread, answering repeated requests with the current percentage instead of
   * starting a second download.
   */
  private volatile boolean descargando = false;
  private volatile int progreso = 0;
  /**
   * APK waiting for the install permission; alVolver retries it and instalar clears it once it can
   * open the installer.
   */
  private File pendiente;
  /**
   * Set after the installer activity was started so that alVolver reports listo once and then
   * resets it.
   */
  private boolean abrioInstalador = false;

  Actualizador(Activity actividad, Aviso aviso) {
    this.actividad = actividad;
    this.aviso = aviso;
    // Finished and partial downloads share the actualizaciones subfolder, and limpiarViejas runs
    // on each construction to drop leftovers.
    carpeta = new File(actividad.getExternalFilesDir(null), "actualizaciones");
    limpiarViejas();
  }

  /**
   * Final name for a version code, for example 15 gives beam-15.apk; the partial download appends
   * .part to this name.
   */
  private File archivo(int version) {
    return new File(carpeta, "beam-" + version + ".apk");
  }

  private void limpiarViejas() {
    File[] restos = carpeta.listFiles();
    if (restos == null) return;
    for (File f : restos) {
      // Recovers the version code from the name, removing .apk.part before .apk so no .part suffix
      // is left behind: beam-15.apk.part becomes 15. With VERSION_CODE 14 that file is kept, while
      // beam-14.apk and any name that does not parse as a number are deleted.
      String base = f.getName().replace("beam-", "").replace(".apk.part", "").replace(".apk", "");
      try {
        if (Integer.parseInt(base) <= BuildConfig.VERSION_CODE) f.delete();
      } catch (NumberFormatException e) {
        f.delete();
      }
    }
  }

  /**
   * Accepts the file only when it is non-empty, parses as an archive, carries this app's package
   * name and has a version code at least the requested one, so a newer build also passes.
   */
  private boolean valido(File f, int versionEsperada) {
    if (!f.exists() || f.length() == 0) return false;
    PackageInfo info = actividad.getPackageManager()
        .getPackageArchiveInfo(f.getAbsolutePath(), 0);
    if (info == null || !actividad.getPackageName().equals(info.packageName)) return false;
    // getLongVersionCode exists from API 28; older releases read the int versionCode field.
    long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    return version >= versionEsperada;
  }

  /* ¿Hay un APK válido guardado de esta versión? */
  boolean listo(int version) { return valido(archivo(version), version); }

  /* Descarga la versión indicada (si hace falta) y abre el instalador. */
  void actualizar(String url, int version) {
    // A requested version at or below the installed version code is answered with al-dia and
    // nothing is downloaded.
    if (version <= BuildConfig.VERSION_CODE) {
      aviso.enviar("{\"estado\":\"al-dia\"}");
      return;
    }
    File destino = archivo(version);
    // A complete, valid file left from an earlier run is installed without downloading again.
    if (valido(destino, version)) {
      aviso.enviar("{\"estado\":\"listo\",\"progreso\":100}");
      instalar(destino);
      return;
    }
    // Only one download runs at a time; a repeat call just reports the current progress.
    if (descargando) {
      aviso.enviar("{\"estado\":\"descargando\",\"progreso\":" + progreso + "}");
      return;
    }
    descargando = true;
    progreso = 0;
    new Thread(() -> descargar(url, version, destino)).start();
  }

  private void descargar(String url, int version, File destino) {
    // Bytes go to a .part file first, so the final APK name only appears after the rename below.
    File parcial = new File(carpeta, destino.getName() + ".part");
    HttpURLConnection con = null;
    try {
      // Non-HTTPS addresses are rejected before connecting; the exception falls into the catch and
      // is reported as an error.
      if (!url.startsWith("https://")) throw new IllegalArgumentException("Dirección no segura");
      carpeta.mkdirs();
      long yaBajado = parcial.exists() ? parcial.length() : 0;
      con = (HttpURLConnection) new URL(url).openConnection();
      con.setConnectTimeout(15000);
      con.setReadTimeout(30000);
      con.setRequestProperty("ngrok-skip-browser-warning", "1");
      con.setRequestProperty("User-Agent", "BeamApp/2.5.0");
      // Asks for the rest of an interrupted download, e.g. 4000000 bytes already saved sends
      // Range: bytes=4000000-.
      if (yaBajado > 0) con.setRequestProperty("Range", "bytes=" + yaBajado + "-");

      int codigo = con.getResponseCode();
      // Bytes are appended only when the server answers 206 to a range request; a plain 200 sends
      // the whole file, so yaBajado is reset and the partial file is overwritten.
      boolean reanudar = codigo == 206 && yaBajado > 0;
      if (codigo != 200 && !reanudar) {
        throw new IllegalStateException("El servidor respondió " + codigo);
      }
      String tipo = con.getContentType();
      // An HTML content type is treated as a page instead of an APK.
      if (tipo != null && tipo.contains("html")) {
        throw new IllegalStateException("No se encontró la actualización");
      }
      if (!reanudar) yaBajado = 0;
      // The content length covers only this response, so the saved part is added: 4000000 saved
      // plus 6000000 remaining gives 10000000. An unknown length stays at or below zero and no
      // progress is reported.
      long total = con.getContentLengthLong();
      if (total > 0) total += yaBajado;

      byte[] buffer = new byte[65536];
      long recibido = yaBajado;
      int ultimoAviso = -1;
      try (InputStream in = con.getInputStream();
           OutputStream out = new FileOutputStream(parcial, reanudar)) {
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
          recibido += n;
          if (total > 0) {
            // Capped at 99 until the file is renamed and validated, and sent only when the whole
            // percentage changes, e.g. 5000000 of 10000000 bytes reports 50.
            progreso = (int) Math.min(99, (recibido * 100) / total);
            if (progreso != ultimoAviso) {
              ultimoAviso = progreso;
              aviso.enviar("{\"estado\":\"descargando\",\"progreso\":" + progreso + "}");
            }
          }
        }
      }
      // An existing file at the destination is removed first, because renameTo can fail when the
      // target exists.
      if (destino.exists()) destino.delete();
      if (!parcial.renameTo(destino)) throw new IllegalStateException("No se pudo guardar");
      // The renamed file is checked again, and an invalid one is deleted so that listo and
      // actualizar will not pick it up.
      if (!valido(destino, version)) {
        destino.delete();
        throw new IllegalStateException("El archivo descargado no es válido");
      }
      progreso = 100;
      aviso.enviar("{\"estado\":\"listo\",\"progreso\":100}");
      // Installing starts activities, so it is moved back to the UI thread.
      actividad.runOnUiThread(() -> instalar(destino));
    } catch (Exception e) {
      // Only an unexpected HTTP status discards the partial file so the next attempt starts from
      // zero; timeouts and other errors keep it for resuming.
      if (e instanceof IllegalStateException && parcial.exists()
          && String.valueOf(e.getMessage()).startsWith("El servidor")) {
        parcial.delete();
      }
      // quote escapes the message so the string stays valid JSON, and String.valueOf turns a null
      // message into text.
      aviso.enviar("{\"estado\":\"error\",\"error\":"
          + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
    } finally {
      if (con != null) con.disconnect();
      // Cleared in finally so that a new download can start after any outcome.
      descargando = false;
    }
  }

  private void instalar(File apk) {
    // From API 26 the app needs the per-app install-unknown-sources permission; without it the
    // file waits in pendiente, the caller hears permiso, and this package's settings screen is
    // opened when one exists.
    if (Build.VERSION.SDK_INT >= 26
        && !actividad.getPackageManager().canRequestPackageInstalls()) {
      pendiente = apk;
      aviso.enviar("{\"estado\":\"permiso\",\"progreso\":100}");
      try {
        actividad.startActivity(new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + actividad.getPackageName())));
      } catch (ActivityNotFoundException ignored) {}
      return;
    }
    pendiente = null;
    // The APK is shared through a FileProvider whose authority is the package name plus .archivos,
    // with a temporary read grant for the installer.
    Uri uri = FileProvider.getUriForFile(actividad,
        actividad.getPackageName() + ".archivos", apk);
    Intent intento = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      actividad.startActivity(intento);
      abrioInstalador = true;
      aviso.enviar("{\"estado\":\"instalando\",\"progreso\":100}");
    } catch (ActivityNotFoundException e) {
      aviso.enviar("{\"estado\":\"error\",\"error\":\"No se pudo abrir el instalador\"}");
    }
  }

  /* Al volver al foco después del permiso o del instalador, lo retoma o avisa que ya está. */
  void alVolver() {
    // A waiting install is retried once the permission is granted, or sin-permiso is sent.
    // Otherwise, after the installer was shown, listo is sent once.
    if (pendiente != null) {
      if (Build.VERSION.SDK_INT >= 26
          && !actividad.getPackageManager().canRequestPackageInstalls()) {
        aviso.enviar("{\"estado\":\"sin-permiso\",\"progreso\":100}");
      } else {
        instalar(pendiente);
      }
    } else if (abrioInstalador) {
      abrioInstalador = false;
      aviso.enviar("{\"estado\":\"listo\",\"progreso\":100}");
    }
  }
}
