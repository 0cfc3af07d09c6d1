/*
 * Stand-in for the EXAMPLEAPP wallet backend at https://exampleapp.example, a server that can't be had
 * here. It serves only the calls that DappBrowserPlugin makes, over TLS on 127.0.0.1:443: stubs/hosts
 * maps the name to this machine, and the build makes the keystore that it serves and the app trusts.
 * State lives in memory: sessions, origins granted accounts, dapp requests (a WalletConnect pairing
 * is recorded as its session proposal) and the stand-in wallet's own key, made at start. Sign-in is a
 * plain stand-in: the login page starts a session for whoever opens it. Nothing is broadcast, and no
 * WalletConnect relay is reached.
 *
 * Maven starts it for the tests and the start (pom.xml, execution stub-backend):
 *   WalletBackend <settings dir: stubs/> <state dir: keystore and served APK> <keystore password>
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.Sign;
import org.web3j.crypto.StructuredDataEncoder;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;

public final class WalletBackend {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String SESSION_COOKIE = "tordezo_session";
  private static final Pattern WALLETCONNECT_URI =
    Pattern.compile("wc:([0-9a-fA-F]{16,})@2\\?(?=.*\\brelay-protocol=[^&]+)(?=.*\\bsymKey=[0-9a-fA-F]{64}\\b).*");

  private final Properties settings;
  private final Path apk;
  private final Credentials wallet;
  private final BigInteger chainId;
  private final SecureRandom random = new SecureRandom();
  private final Set<String> sessions = new HashSet<>();
  private final Set<String> grantedOrigins = new HashSet<>();
  private final Map<String, ObjectNode> requests = new LinkedHashMap<>();
  private long nonce;

  private WalletBackend(Properties settings, Path apk) throws Exception {
    this.settings = settings;
    this.apk = apk;
    this.wallet = Credentials.create(Keys.createEcKeyPair());
    this.chainId = Numeric.decodeQuantity(settings.getProperty("chainId"));
  }

  public static void main(String[] args) throws Exception {
    Path settingsDir = Path.of(args[0]);
    Path stateDir = Path.of(args[1]);
    char[] password = args[2].toCharArray();
    Properties settings = new Properties();
    try (InputStream input = Files.newInputStream(settingsDir.resolve("backend.properties"))) {
      settings.load(input);
    }
    // The APK is served from the state dir, so the file that the version answer describes can change.
    String apkName = "exampleapp-wallet-v" + settings.getProperty("android.version") + ".apk";
    Path apk = stateDir.resolve(apkName);
    Files.copy(settingsDir.resolve(apkName), apk, StandardCopyOption.REPLACE_EXISTING);

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(stateDir.resolve("exampleapp.p12"))) {
      keyStore.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);

    WalletBackend backend = new WalletBackend(settings, apk);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", backend::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Wallet backend stand-in at " + settings.getProperty("publicOrigin")
      + ", wallet " + backend.wallet.getAddress());
  }

  private void handle(HttpExchange exchange) {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      try {
        if (path.startsWith("/api/")) {
          requireSession(exchange);
          String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          JsonNode body = text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
          ObjectNode answer = api(exchange.getRequestMethod(), path, body);
          answer.put("ok", true);
          send(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
        } else if (path.equals("/" + apk.getFileName())) {
          send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        } else if (path.equals("/")) {
          loginPage(exchange);
        } else {
          throw new Failure(404, "Not found.");
        }
      } catch (Failure failure) {
        ObjectNode answer = JSON.createObjectNode().put("ok", false).put("error", failure.getMessage());
        send(exchange, failure.status, "application/json", JSON.writeValueAsBytes(answer));
      } catch (Exception error) {
        ObjectNode answer = JSON.createObjectNode().put("ok", false).put("error", "Backend error: " + error);
        send(exchange, 500, "application/json", JSON.writeValueAsBytes(answer));
      }
    } catch (Exception ignored) {
      // The client went away.
    }
  }

  private void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
    exchange.getResponseHeaders().set("content-type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  /** The wallet web app's page; opened with auth=login, it signs in and sets the session cookie. */
  private void loginPage(HttpExchange exchange) throws Exception {
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    String text = "EXAMPLEAPP wallet";
    if (query.matches("(.*&)?auth=login(&.*)?")) {
      String session = Numeric.toHexStringNoPrefix(randomBytes(16));
      synchronized (this) {
        sessions.add(session);
      }
      String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(30));
      exchange.getResponseHeaders().add("set-cookie",
        SESSION_COOKIE + "=" + session + "; Path=/; Secure; Max-Age=2592000; Expires=" + expires);
      text = "Signed in to EXAMPLEAPP. You can go back to the dapp.";
    }
    send(exchange, 200, "text/html; charset=utf-8",
      ("<!doctype html><title>EXAMPLEAPP</title><p>" + text + "</p>").getBytes(StandardCharsets.UTF_8));
  }

  private synchronized void requireSession(HttpExchange exchange) throws Failure {
    for (String header : exchange.getRequestHeaders().getOrDefault("cookie", List.of())) {
      for (String cookie : header.split(";")) {
        String[] pair = cookie.trim().split("=", 2);
        if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && sessions.contains(pair[1])) return;
      }
    }
    throw new Failure(401, "Log in to EXAMPLEAPP first.");
  }

  private synchronized ObjectNode api(String method, String path, JsonNode body) throws Exception {
    String[] parts = path.split("/");
    if ("POST".equals(method) && path.equals("/api/dapp/rpc")) return rpc(body);
    if ("POST".equals(method) && path.equals("/api/dapp/walletconnect/pair")) return pair(body.path("uri").asText(""));
    if ("GET".equals(method) && path.equals("/api/dapp/summary")) return summary();
    if ("GET".equals(method) && path.equals("/api/mobile/android-version")) return androidVersion();
    if (path.startsWith("/api/dapp/requests/") && parts.length == 5 && "GET".equals(method)) {
      return JSON.createObjectNode().set("request", request(parts[4]));
    }
    if (path.startsWith("/api/dapp/requests/") && parts.length == 6 && "POST".equals(method)) {
      ObjectNode request = request(parts[4]);
      if (!"pending".equals(request.path("status").asText())) {
        throw new Failure(409, "Request is " + request.path("status").asText() + ".");
      }
      if ("approve".equals(parts[5])) {
        request.set("result", approve(request));
        request.put("status", "approved");
      } else if ("reject".equals(parts[5])) {
        request.put("status", "rejected");
        request.put("error", body.path("reason").asText("Rejected by user."));
      } else {
        throw new Failure(404, "Not found.");
      }
      return JSON.createObjectNode().set("request", request);
    }
    throw new Failure(404, "Not found.");
  }

  private ObjectNode rpc(JsonNode body) throws Exception {
    String method = body.path("method").asText("");
    String origin = body.path("origin").asText("");
    boolean granted = grantedOrigins.contains(origin);
    ObjectNode done = JSON.createObjectNode().put("status", "done");
    switch (method) {
      case "eth_chainId":
        return done.put("result", settings.getProperty("chainId"));
      case "eth_accounts":
        ArrayNode accounts = done.putArray("result");
        if (granted) accounts.add(wallet.getAddress());
        return done;
      case "eth_coinbase":
        return granted ? done.put("result", wallet.getAddress()) : done.putNull("result");
      case "eth_requestAccounts":
      case "personal_sign":
      case "eth_signTypedData":
      case "eth_signTypedData_v3":
      case "eth_signTypedData_v4":
      case "eth_sendTransaction":
        ObjectNode request = addRequest(method, body.path("params"), origin, body.path("source").asText(""));
        return JSON.createObjectNode()
          .put("status", "pending")
          .put("requestId", request.path("id").asText())
          .put("expiresAt", request.path("expiresAt").asLong());
      default:
        throw new Failure(400, "Unsupported method: " + method);
    }
  }

  private ObjectNode addRequest(String method, JsonNode params, String origin, String source) {
    ObjectNode request = JSON.createObjectNode();
    request.put("id", Numeric.toHexStringNoPrefix(randomBytes(8)));
    request.put("status", "pending");
    request.put("method", method);
    request.set("params", params.isArray() ? params : JSON.createArrayNode());
    request.put("origin", origin);
    request.put("source", source);
    request.putNull("result");
    request.putNull("error");
    request.put("expiresAt", System.currentTimeMillis() + 1000L * Long.parseLong(settings.getProperty("requestTtlSeconds")));
    requests.put(request.get("id").asText(), request);
    return request;
  }

  /** A pending request past its expiresAt reads, and stays, expired. */
  private ObjectNode request(String id) throws Failure {
    ObjectNode request = requests.get(id);
    if (request == null) throw new Failure(404, "Unknown dapp request.");
    if ("pending".equals(request.path("status").asText())
      && System.currentTimeMillis() > request.path("expiresAt").asLong()) {
      request.put("status", "expired");
      request.put("error", "Request expired.");
    }
    return request;
  }

  private JsonNode approve(ObjectNode request) throws Exception {
    JsonNode params = request.path("params");
    String method = request.path("method").asText();
    if ("eth_requestAccounts".equals(method)) {
      grantedOrigins.add(request.path("origin").asText());
      return JSON.createArrayNode().add(wallet.getAddress());
    }
    if ("personal_sign".equals(method)) {
      String message = params.path(0).asText("");
      byte[] bytes = message.matches("0x([0-9a-fA-F]{2})*")
        ? Numeric.hexStringToByteArray(message)
        : message.getBytes(StandardCharsets.UTF_8);
      return JSON.getNodeFactory().textNode(signature(Sign.signPrefixedMessage(bytes, wallet.getEcKeyPair())));
    }
    if (method.startsWith("eth_signTypedData")) {
      for (JsonNode param : params) {
        String data = param.isObject() ? JSON.writeValueAsString(param) : param.asText("");
        if (!data.trim().startsWith("{")) continue;
        byte[] hash = new StructuredDataEncoder(data).hashStructuredData();
        return JSON.getNodeFactory().textNode(signature(Sign.signMessage(hash, wallet.getEcKeyPair(), false)));
      }
      throw new Failure(400, "Typed data is missing.");
    }
    if ("eth_sendTransaction".equals(method)) {
      JsonNode tx = params.path(0);
      RawTransaction raw = RawTransaction.createTransaction(
        BigInteger.valueOf(nonce),
        quantity(tx, "gasPrice", BigInteger.valueOf(1_000_000_000L)),
        quantity(tx, "gas", BigInteger.valueOf(21_000L)),
        tx.path("to").asText(""),
        quantity(tx, "value", BigInteger.ZERO),
        tx.path("data").asText("0x")
      );
      byte[] signed = TransactionEncoder.signMessage(raw, chainId.longValue(), wallet);
      nonce += 1;
      return JSON.getNodeFactory().textNode(Numeric.toHexString(Hash.sha3(signed)));
    }
    // walletconnect_sessionProposal: the session that the relay would settle with the dapp.
    ObjectNode session = JSON.createObjectNode();
    session.put("topic", params.path(0).path("pairingTopic").asText());
    session.putArray("accounts")
      .add("eip155:" + chainId + ":" + wallet.getAddress());
    return session;
  }

  private BigInteger quantity(JsonNode tx, String field, BigInteger fallback) {
    return tx.hasNonNull(field) ? Numeric.decodeQuantity(tx.get(field).asText()) : fallback;
  }

  private String signature(Sign.SignatureData data) {
    byte[] out = new byte[65];
    System.arraycopy(data.getR(), 0, out, 0, 32);
    System.arraycopy(data.getS(), 0, out, 32, 32);
    out[64] = data.getV()[0];
    return Numeric.toHexString(out);
  }

  /** Records the pairing and, standing in for the relay, adds the dapp's session proposal. */
  private ObjectNode pair(String uri) throws Failure {
    Matcher match = WALLETCONNECT_URI.matcher(uri);
    if (!match.matches()) throw new Failure(400, "Invalid WalletConnect URI.");
    String topic = match.group(1).toLowerCase();
    ObjectNode proposal = JSON.createObjectNode();
    proposal.put("name", "WalletConnect dapp " + topic.substring(0, 8));
    proposal.put("pairingTopic", topic);
    addRequest("walletconnect_sessionProposal", JSON.createArrayNode().add(proposal), "", "walletconnect");
    return JSON.createObjectNode().put("topic", topic);
  }

  /** Pending requests, newest first. */
  private ObjectNode summary() throws Failure {
    List<ObjectNode> pending = new ArrayList<>();
    for (String id : requests.keySet()) {
      ObjectNode request = request(id);
      if ("pending".equals(request.path("status").asText())) pending.add(0, request);
    }
    ObjectNode answer = JSON.createObjectNode();
    answer.putArray("pendingRequests").addAll(pending);
    return answer;
  }

  private ObjectNode androidVersion() throws Exception {
    byte[] bytes = Files.readAllBytes(apk);
    String name = apk.getFileName().toString();
    return JSON.createObjectNode()
      .put("available", Boolean.parseBoolean(settings.getProperty("android.available")))
      .put("versionCode", Integer.parseInt(settings.getProperty("android.versionCode")))
      .put("version", settings.getProperty("android.version"))
      .put("bytes", bytes.length)
      .put("apkUrl", settings.getProperty("publicOrigin") + "/" + name)
      .put("apkFileName", name)
      .put("sha256", Numeric.toHexStringNoPrefix(MessageDigest.getInstance("SHA-256").digest(bytes)));
  }

  private byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }

  private static final class Failure extends Exception {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}
