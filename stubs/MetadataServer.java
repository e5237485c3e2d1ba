// A plain stand-in for the Google Cloud metadata server, for trying the library on this machine:
// it answers the presence check and mints unsigned ID tokens for the audience asked for.
// Run: java stubs/MetadataServer.java PORT, then set GCE_METADATA_HOST=127.0.0.1:PORT.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class MetadataServer {
  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    // Unlike the real server, this skips the Metadata-Flavor request check and mints unsigned
    // tokens.
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      String body = "";
      if (exchange.getRequestURI().getPath().endsWith("/service-accounts/default/identity")) {
        String audience = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
          if (pair.startsWith("audience=")) {
            audience = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
          }
        }
        long now = System.currentTimeMillis() / 1000;
        body = part("{\"alg\":\"none\"}") + "." + part("{\"aud\":\"" + audience + "\",\"iat\":"
            + now + ",\"exp\":" + (now + 3600) + ",\"sub\":\"workload\"}") + ".";
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Metadata-Flavor", "Google");
      exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  private static String part(String json) {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }
}
