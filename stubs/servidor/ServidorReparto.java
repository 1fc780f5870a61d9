/*
 * Serves HTTPS on a free localhost port, using the test truststore as its key. POST /ubicacion
 * accepts only the tokens given to the constructor, answers seguir false once entregada is called,
 * and gives 404 for any other token. GET /archivos/ serves files from the given folder, starts at
 * the offset in a Range header and records each Range header in rangos.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in del servidor del sitio de reparto, que aquí no se puede tener: recibe las posiciones
 * que envía UbicacionService (POST /ubicacion) y sirve los APK de las actualizaciones
 * (GET /archivos/NOMBRE). HTTPS en localhost con la clave que la JVM de las pruebas confía
 * (javax.net.ssl.trustStore).
 */
public class ServidorReparto implements AutoCloseable {

  private final HttpsServer servidor;
  private final File carpeta;
  /* Posiciones recibidas de cada entrega en camino, la última al final. */
  private final Map<String, List<JSONObject>> recorridos = new ConcurrentHashMap<>();
  private final Set<String> entregadas = ConcurrentHashMap.newKeySet();
  /* Cabeceras Range recibidas al servir archivos. */
  public final List<String> rangos = new CopyOnWriteArrayList<>();

  public ServidorReparto(File carpeta, String... enCamino) throws Exception {
    this.carpeta = carpeta;
    for (String token : enCamino) recorridos.put(token, new CopyOnWriteArrayList<>());
    char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore llaves = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      llaves.load(in, clave);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(llaves, clave);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    servidor = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
    servidor.createContext("/ubicacion", this::ubicacion);
    servidor.createContext("/archivos/", this::archivo);
    servidor.start();
  }

  public String url(String ruta) {
    return "https://localhost:" + servidor.getAddress().getPort() + ruta;
  }

  /* Marca la entrega como entregada: deja de pedir su ubicación. */
  public void entregada(String token) { entregadas.add(token); }

  public List<JSONObject> recorrido(String token) { return recorridos.get(token); }

  private void ubicacion(HttpExchange ex) throws IOException {
    JSONObject posicion;
    try {
      posicion = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (JSONException e) {
      posicion = new JSONObject();
    }
    String token = posicion.optString("token");
    List<JSONObject> recorrido = recorridos.get(token);
    if (recorrido == null) {
      ex.sendResponseHeaders(404, -1);
    } else {
      recorrido.add(posicion);
      byte[] respuesta = ("{\"seguir\":" + !entregadas.contains(token) + "}")
          .getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(200, respuesta.length);
      ex.getResponseBody().write(respuesta);
    }
    ex.close();
  }

  private void archivo(HttpExchange ex) throws IOException {
    File f = new File(carpeta, ex.getRequestURI().getPath().substring("/archivos/".length()));
    if (!f.isFile()) {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      return;
    }
    byte[] datos = Files.readAllBytes(f.toPath());
    String rango = ex.getRequestHeaders().getFirst("Range");
    int desde = 0;
    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    if (rango != null) {
      rangos.add(rango);
      desde = Integer.parseInt(rango.replaceAll("bytes=(\\d+)-.*", "$1"));
      ex.getResponseHeaders().set("Content-Range",
          "bytes " + desde + "-" + (datos.length - 1) + "/" + datos.length);
    }
    ex.sendResponseHeaders(rango != null ? 206 : 200, datos.length - desde);
    ex.getResponseBody().write(datos, desde, datos.length - desde);
    ex.close();
  }

  @Override public void close() { servidor.stop(0); }
}
