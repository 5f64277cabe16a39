/*
 * Stand-in for the AI chat service (an LLM can't be had here). An HTTP server on loopback that
 * takes the OpenAI-style chat request the app sends (POST {model, stream, messages} with
 * "Authorization: Bearer KEY") and streams back, as server-sent events, a reply computed from it:
 * each text part echoed with its length in characters, each picture's width and height in pixels.
 * A request without a key gets 401. Start (after mvn test has fetched Gson):
 * java -cp ~/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar stubs/AiChatStub.java PORT
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class AiChatStub {
    public final HttpServer server;

    public AiChatStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            byte[] error = "{\"error\":{\"message\":\"no API key\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
            return;
        }
        JsonObject request = JsonParser.parseString(new String(
                exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray messages = request.getAsJsonArray("messages");
        String reply = reply(messages.get(messages.size() - 1).getAsJsonObject().get("content"));
        System.out.println("model " + request.get("model") + " asked; replying: " + reply);

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // One character an event, a little apart, as a model's reply streams in.
            for (int i = 0; i < reply.length(); i = reply.offsetByCodePoints(i, 1)) {
                JsonObject delta = new JsonObject();
                delta.addProperty("content", reply.substring(i, reply.offsetByCodePoints(i, 1)));
                JsonObject choice = new JsonObject();
                choice.add("delta", delta);
                JsonArray choices = new JsonArray();
                choices.add(choice);
                JsonObject chunk = new JsonObject();
                chunk.add("choices", choices);
                out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(20);
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException | IOException e) {
            System.out.println("stream ended early: " + e);
        }
    }

    /** The content is a plain string or a list of text and image_url parts. */
    static String reply(JsonElement content) throws IOException {
        if (content.isJsonPrimitive()) return echo(content.getAsString());
        StringBuilder reply = new StringBuilder();
        for (JsonElement element : content.getAsJsonArray()) {
            JsonObject part = element.getAsJsonObject();
            if ("text".equals(part.get("type").getAsString())) {
                reply.append(echo(part.get("text").getAsString()));
            } else {
                String url = part.getAsJsonObject("image_url").get("url").getAsString();
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                        Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1))));
                reply.append(image == null ? "图片无法解码。"
                        : "图片大小：" + image.getWidth() + " × " + image.getHeight() + " 像素。");
            }
        }
        return reply.toString();
    }

    private static String echo(String text) {
        return "你发来了 " + text.codePointCount(0, text.length()) + " 个字符：" + text + "\n";
    }

    public static void main(String[] args) throws IOException {
        AiChatStub stub = new AiChatStub(Integer.parseInt(args[0]));
        System.out.println("AI chat stand-in on http://127.0.0.1:" + stub.server.getAddress().getPort()
                + "/v1/chat/completions");
    }
}
