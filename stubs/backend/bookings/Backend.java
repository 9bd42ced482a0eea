/*
 * Backend sostitutivo delle prenotazioni (register_push_native.php, diagnostic-log.php), in HTTPS su 127.0.0.1:443.
 * Chiave e fiducia dalle proprietà javax.net.ssl.*, nomi host dal file stubs/backend/hosts (vedi pom.xml).
 */
package bookings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

  /** Ultimo token per "codice_attivazione telefono". */
  public static final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** Eventi diagnostici, in ordine di arrivo. */
  public static final List<JSONObject> events = new CopyOnWriteArrayList<>();

  private static HttpsServer server;

  public static synchronized void start() throws Exception {
    if (server != null) return;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int status = 404;
      boolean register = path.equals("/register_push_native.php");
      if (register || path.equals("/diagnostic/diagnostic-log.php")) {
        try {
          JSONObject json = new JSONObject(body);
          if (register) {
            tokens.put(json.getString("codice_attivazione") + " " + json.getString("telefono"), json.getString("fcm_token"));
          } else {
            for (String field : new String[] {"app_id", "event_name", "status", "message"}) json.getString(field);
            events.add(json);
          }
          status = 200;
        } catch (JSONException e) {
          status = 400;
        }
      }
      System.out.println("backend: " + exchange.getRequestHeaders().getFirst("Host") + path + " " + status + " " + body);
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
  }

  public static void main(String[] args) throws Exception {
    start();
  }
}
