/*
 * Stand-in for the Kakaotalk, SMS and Email gateways, which are outside servers that can't be had
 * here. JDK only; start it with: java stubs/Gateway.java [port]  (default 8081)
 *
 * POST /send/kakaotalk, /send/sms and /send/email take the JSON the channels send and answer
 * {"resultCode": "..."}: 400 when the recipient is missing or blank, FAIL when it can't be
 * delivered to (a phone number that is not digits and dashes, an address without '@'), else the
 * message is written as a line on the output and the answer is SUCCESS.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gateway {

  private static final Map<String, String> RECIPIENTS = Map.of(
      "/send/kakaotalk", "talkId",
      "/send/sms", "phoneNumber",
      "/send/email", "emailAddress");

  private static final Map<String, Predicate<String>> DELIVERABLE = Map.of(
      "/send/kakaotalk", to -> true,
      "/send/sms", to -> to.matches("[0-9-]+"),
      "/send/email", to -> to.contains("@"));

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/send/", Gateway::handle);
    server.start();
    System.out.println("gateway stand-in listening on http://localhost:" + port);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String field = RECIPIENTS.get(path);
    if (field == null || !"POST".equals(exchange.getRequestMethod())) {
      answer(exchange, 404, "{\"message\": \"not found\"}");
      return;
    }
    String to = stringField(body, field);
    if (to == null || to.isBlank()) {
      answer(exchange, 400, "{\"message\": \"" + field + " is required\"}");
      return;
    }
    if (!DELIVERABLE.get(path).test(to)) {
      answer(exchange, 200, "{\"resultCode\": \"FAIL\"}");
      return;
    }
    System.out.printf("%s to %s: [%s] %s%n", path.substring("/send/".length()), to,
        stringField(body, "title"), stringField(body, "contents"));
    answer(exchange, 200, "{\"resultCode\": \"SUCCESS\"}");
  }

  /** The value of a top-level string field of a flat JSON object, or null when absent or null. */
  private static String stringField(String json, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        .matcher(json);
    return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
