/*
 * Stand-in for the ESP32 (a device that can't be had here). It listens on a loopback TCP port
 * and, for each line the app sends, prints the line and what a real ESP32, acting as the PC's HID
 * mouse and keyboard, would do with it. Start: java stubs/Esp32Stub.java PORT
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Esp32Stub {
    public final ServerSocket server;
    /** Every line received, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public Esp32Stub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "esp32-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept(); BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                System.out.println("phone connected from " + client.getRemoteSocketAddress());
                String line;
                while ((line = in.readLine()) != null) {
                    received.add(line);
                    System.out.println(line + "  ->  " + describe(line));
                }
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("connection lost: " + e.getMessage());
            }
        }
    }

    /** What the device does with one line: "=" mouse command, "^" key combination, else text. */
    static String describe(String line) {
        if (line.startsWith("^")) {
            return "press " + String.join(" + ", line.substring(1).split("\\+")) + ", then release";
        }
        if (!line.startsWith("=")) return "type the text \"" + line + "\"";
        String[] command = line.substring(1).split(":", 2);
        switch (command[0]) {
            case "MOVE":
                String[] xy = command[1].split(",");
                return "move the pointer to " + Integer.parseInt(xy[0]) / 100.0 + "% across, "
                        + Integer.parseInt(xy[1]) / 100.0 + "% down the screen";
            case "CLICK_LEFT": return "click the left button";
            case "DOUBLE_LEFT": return "double-click the left button";
            case "CLICK_RIGHT": return "click the right button";
            case "CLICK_MIDDLE": return "click the middle button";
            case "PRESS_LEFT": return "hold the left button down";
            case "RELEASE_LEFT": return "let the left button go";
            case "SCROLL_UP": return "turn the wheel " + command[1] + " notches up";
            case "SCROLL_DOWN": return "turn the wheel " + command[1] + " notches down";
            default: return "ignore an unknown mouse command";
        }
    }

    public static void main(String[] args) throws Exception {
        Esp32Stub stub = new Esp32Stub(Integer.parseInt(args[0]));
        System.out.println("ESP32 stand-in listening on 127.0.0.1:" + stub.server.getLocalPort());
        Thread.currentThread().join();
    }
}
