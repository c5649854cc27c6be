/*
 * STAND-IN, not part of the library: a small local replacement for the OAuth2 token server and for a
 * Solr server that takes its Bearer tokens, for the examples and tests. Neither real server can be
 * reached from here. Start it with: PORT CLIENT_ID CLIENT_SECRET TOKEN_LIFETIME_SECONDS
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.common.util.Utils;

public class OAuth2SolrStandIn implements AutoCloseable {

  private final HttpServer server;
  private final String basicAuth;
  private final long tokenLifetimeSeconds;
  /** Each token issued, with the System.nanoTime() at which it expires. */
  private final Map<String, Long> issuedTokens = new ConcurrentHashMap<>();

  /**
   * @param port The port to serve on, or 0 for a free one
   */
  public OAuth2SolrStandIn(int port, String clientId, String clientSecret, long tokenLifetimeSeconds)
      throws IOException {
    this.basicAuth = "Basic " + Base64.getEncoder().encodeToString(
        (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
    this.tokenLifetimeSeconds = tokenLifetimeSeconds;
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/oauth2/", this::token);
    server.createContext("/solr/", this::solr);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void token(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    // The segment between default/ and v1 is matched but never read, so any customer id gets a
    // token.
    if (!path.matches("/oauth2/default/([^/]+/)?v1/token")) {
      reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    } else if (!"POST".equals(exchange.getRequestMethod())) {
      reply(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
    } else if (!basicAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      reply(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}".getBytes(StandardCharsets.UTF_8));
    } else {
      Map<String, String> form = new HashMap<>();
      URLEncodedUtils.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8)
          .forEach(pair -> form.put(pair.getName(), pair.getValue()));
      if (!"client_credentials".equals(form.get("grant_type"))) {
        reply(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}".getBytes(StandardCharsets.UTF_8));
        return;
      }
      // Tokens are random and known only to this process's map, so the /solr/ side accepts no
      // token that this instance did not issue.
      String accessToken = UUID.randomUUID().toString();
      issuedTokens.put(accessToken, System.nanoTime() + TimeUnit.SECONDS.toNanos(tokenLifetimeSeconds));
      Map<String, Object> answer = new HashMap<>();
      answer.put("access_token", accessToken);
      answer.put("token_type", "Bearer");
      answer.put("expires_in", tokenLifetimeSeconds);
      answer.put("scope", form.get("scope"));
      reply(exchange, 200, "application/json", Utils.toJSON(answer));
    }
  }

  private void solr(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Long expiryTime = authorization == null || !authorization.startsWith("Bearer ")
        ? null : issuedTokens.get(authorization.substring("Bearer ".length()));
    if (expiryTime == null || System.nanoTime() >= expiryTime) {
      reply(exchange, 401, "text/plain", "missing, unknown or expired Bearer token".getBytes(StandardCharsets.UTF_8));
      return;
    }
    // Every authorized /solr/ request gets the same JavaBin answer holding only a responseHeader
    // with status 0 and no documents, whatever the path or query, unlike Solr, which runs the
    // query.
    NamedList<Object> responseHeader = new SimpleOrderedMap<>();
    responseHeader.add("status", 0);
    responseHeader.add("QTime", 0);
    NamedList<Object> response = new NamedList<>();
    response.add("responseHeader", responseHeader);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    new JavaBinCodec().marshal(response, body);
    reply(exchange, 200, "application/octet-stream", body.toByteArray());
  }

  private static void reply(HttpExchange exchange, int status, String contentType, byte[] body)
      throws IOException {
    System.out.println("stand-in: " + exchange.getRequestMethod() + " "
        + exchange.getRequestURI().getPath() + " -> " + status);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    OAuth2SolrStandIn standIn =
        new OAuth2SolrStandIn(Integer.parseInt(args[0]), args[1], args[2], Long.parseLong(args[3]));
    System.out.println("stand-in: OAuth2 token server and Solr on http://localhost:" + standIn.getPort());
  }
}
