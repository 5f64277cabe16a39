/*
 * The launcher screen. Its main page connects to the ESP32 (a TCP socket to the host:port the user
 * typed) and holds the AI chat settings; a row of buttons switches between that page and the four
 * screens, one kept instance each, detached and attached in a container. The screens call the
 * public methods below: device commands go out one line each on a single background thread, and
 * an AI chat streams its reply into the buffer and views of the screen that started it.
 */
package com.example.myapplication;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 主界面：连接 ESP32、填写 AI 接口设置，顶部按钮切换到四个功能页。
public class MainActivity extends FragmentActivity {

    private static final String PREFS_NAME = "main_prefs";

    /**
     * Each screen is created once with the activity and kept for its whole life, so switching tabs
     * reuses the same instance and its state; they are public because the tests and showChat read
     * their fields.
     */
    public final MouseFragment mouseFragment = new MouseFragment();
    public final HotkeyFragment hotkeyFragment = new HotkeyFragment();
    public final AiAssistantFragment aiFragment = new AiAssistantFragment();
    public final BrainAnalysisFragment brainFragment = new BrainAnalysisFragment();
    // Index 0 is the main page, which is part of this activity's own layout.
    private final Fragment[] screens = {null, mouseFragment, hotkeyFragment, aiFragment, brainFragment};
    /**
     * Null means the main page is showing, which is also how the activity starts; showScreen
     * compares against it to skip a click on the current tab.
     */
    private Fragment shown;

    private View mainPage;
    private TextView statusView;
    private EditText hostEdit, urlEdit, keyEdit, modelEdit;

    // 设备连接：所有读写都在这一条后台线程上，保证指令按顺序发出
    private final ExecutorService deviceThread = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile Writer writer;

    // Every start and cancel bumps chatId; a stream whose id is no longer current stops writing.
    private volatile int chatId;
    /**
     * Set by the stream thread once it opens the request and read by cancelChat on the UI thread,
     * so a stop can cut a blocked read short.
     */
    private volatile HttpURLConnection chatConnection;
    /**
     * Touched only on the UI thread; it is non-null while a chat runs and tells chat and
     * cancelChat which screen's views to reset.
     */
    private Fragment chatOwner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainPage = findViewById(R.id.main_page);
        statusView = findViewById(R.id.tv_main_status);
        hostEdit = findViewById(R.id.et_host);
        urlEdit = findViewById(R.id.et_chat_url);
        keyEdit = findViewById(R.id.et_api_key);
        modelEdit = findViewById(R.id.et_model);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        hostEdit.setText(prefs.getString("host", ""));
        urlEdit.setText(prefs.getString("chat_url", ""));
        keyEdit.setText(prefs.getString("api_key", ""));
        modelEdit.setText(prefs.getString("model", ""));

        findViewById(R.id.btn_connect).setOnClickListener(v -> connect());
        // The order of these ids must match the screens array: the tab at position i shows
        // screens[i], and position 0 brings back the main page.
        int[] tabs = {R.id.btn_nav_main, R.id.btn_nav_mouse, R.id.btn_nav_hotkey,
                R.id.btn_nav_ai, R.id.btn_nav_brain};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            findViewById(tabs[i]).setOnClickListener(v -> showScreen(index));
        }
    }

    @Override
    protected void onDestroy() {
        // The chat is cancelled first so its stream stops posting into screen views, and the
        // socket close is queued behind any sends already waiting; shutdown then lets that queue
        // drain while taking no new tasks.
        cancelChat();
        deviceThread.execute(this::closeSocket);
        deviceThread.shutdown();
        super.onDestroy();
    }

    // 切换页面：收起当前页，首次显示时加入容器，之后重新 attach（会重建视图并走 onResume）
    private void showScreen(int index) {
        Fragment next = screens[index];
        // A click on the current tab does nothing; this includes the main tab while the main page
        // is up, where both values are null.
        if (next == shown) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Detach tears down the old screen's view but keeps the fragment and its fields, so coming
        // back finds the same state.
        if (shown != null) transaction.detach(shown);
        if (next != null) {
            // A screen is added the first time it is shown and only detached after that, so the
            // hotkey tab is added on its first click and re-attached when the user comes back to
            // it from the mouse tab.
            if (next.isDetached()) transaction.attach(next);
            else transaction.add(R.id.screen_container, next);
        }
        // commitNow applies the change before returning, so the new screen's views exist as soon
        // as the click handler finishes.
        transaction.commitNow();
        shown = next;
        mainPage.setVisibility(next == null ? View.VISIBLE : View.GONE);
    }

    // ---- ESP32 ----

    private void connect() {
        String address = hostEdit.getText().toString().trim();
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("host", address).apply();
        statusView.setText("正在连接 " + address + " …");
        // Closing and reconnecting run on deviceThread, so they stay in order with queued sends; a
        // send queued after the close but before the new socket is set finds no writer and is
        // dropped.
        deviceThread.execute(() -> {
            closeSocket();
            try {
                int colon = address.lastIndexOf(':');
                Socket s = new Socket();
                s.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), 5000);
                // The writer is published before the socket, so once isRemoteReady sees the socket
                // a send already finds a writer.
                writer = new BufferedWriter(
                        new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                socket = s;
                showStatus("已连接 " + address);
            } catch (Exception e) {
                showStatus("连接失败：" + e.getMessage());
            }
        });
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        writer = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {}
        }
    }

    private void showStatus(String text) {
        runOnUiThread(() -> statusView.setText(text));
    }

    public boolean isRemoteReady() {
        // The volatile field is read once so all four checks test the same socket; isConnected
        // stays true after a close, so the closed and shutdown checks are needed too.
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed() && !s.isOutputShutdown();
    }

    // Each line is one message; a send while no device is connected is dropped.
    private void sendLines(String... lines) {
        // All lines of one call are written and flushed in a single task, so no other send can
        // land between them.
        deviceThread.execute(() -> {
            Writer w = writer;
            if (w == null) return;
            try {
                for (String line : lines) w.write(line + "\n");
                w.flush();
            } catch (IOException e) {
                // A failed write drops the connection; later sends are then dropped until the user
                // connects again.
                closeSocket();
                showStatus("连接已断开：" + e.getMessage());
            }
        });
    }

    public void sendControlCommand(String command) {
        sendLines(command);
    }

    public void sendTextToInput(String text) {
        sendLines(text);
    }

    public void sendTextDirectly(String text) {
        // The text and "^ENTER" go out as two separate lines, so sending "hi" gives the device
        // "hi" and then "^ENTER".
        sendLines(text, "^ENTER");
    }

    /**
     * Any exception while opening or reading gives null, so callers must check for it.
     */
    public String readUriText(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- AI chat ----

    public void startChat(String prompt) {
        chat(aiFragment, new JsonPrimitive(prompt));
    }

    public void startImageChat(String base64Jpeg) {
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty("text", "请分析这张图片，说明图里有什么。");
        JsonObject url = new JsonObject();
        url.addProperty("url", "data:image/jpeg;base64," + base64Jpeg);
        JsonObject image = new JsonObject();
        image.addProperty("type", "image_url");
        image.add("image_url", url);
        JsonArray content = new JsonArray();
        content.add(text);
        content.add(image);
        chat(brainFragment, content);
    }

    public void cancelChat() {
        // Bumping chatId makes the running stream's loop stop before its next read and makes any
        // reply pieces already posted to the UI thread drop themselves.
        chatId++;
        HttpURLConnection connection = chatConnection;
        // Disconnect runs on a new thread so the UI thread does not wait on the network; it also
        // ends a stream thread blocked in readLine.
        if (connection != null) new Thread(connection::disconnect).start();
        // With no chat running, as in onDestroy, there is no screen to reset; otherwise the owner
        // shows "已停止" and its idle button label while keeping the text received so far.
        if (chatOwner != null) showChat(chatOwner, false, "已停止", false);
        chatOwner = null;
    }

    private void chat(Fragment owner, JsonElement content) {
        // Only one chat runs at a time across both screens, so starting one cancels the other
        // screen's chat as well.
        if (chatOwner != null) cancelChat();
        String url = urlEdit.getText().toString().trim();
        String key = keyEdit.getText().toString().trim();
        String model = modelEdit.getText().toString().trim();
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("chat_url", url)
                .putString("api_key", key).putString("model", model).apply();

        JsonObject message = new JsonObject();
        message.addProperty("role", "user");
        message.add("content", content);
        JsonArray messages = new JsonArray();
        messages.add(message);
        // The body has the form {"model":..., "stream":true,
        // "messages":[{"role":"user","content":...}]}, where content is the prompt string or the
        // parts array.
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("stream", true);
        body.add("messages", messages);

        int id = ++chatId;
        chatOwner = owner;
        buffer(owner).setLength(0);
        showChat(owner, true, "等待 AI 回复…", false);
        new Thread(() -> stream(id, owner, url, key, body.toString())).start();
    }

    // 后台线程：POST 请求，逐行读 SSE（data: {...}），每段内容回到主线程追加显示
    private void stream(int id, Fragment owner, String url, String key, String body) {
        String error = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            chatConnection = c;
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + key);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 becomes an exception, which the catch turns into a status
            // such as "请求失败：HTTP 401 ...".
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // The loop ends when the chat is cancelled, the server closes the stream, or the
            // [DONE] event arrives.
            while (id == chatId && (line = in.readLine()) != null) {
                if (!line.startsWith("data:")) continue;
                // Drops the five characters of "data:" and then the space after them, so "data:
                // {...}" leaves just the JSON object.
                String data = line.substring(5).trim();
                if (data.equals("[DONE]")) break;
                // A chunk without choices or with non-JSON data throws here and ends the chat with
                // an error status.
                JsonObject delta = JsonParser.parseString(data).getAsJsonObject()
                        .getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("delta");
                JsonElement piece = delta == null ? null : delta.get("content");
                if (piece == null || piece.isJsonNull()) continue;
                String text = piece.getAsString();
                runOnUiThread(() -> {
                    // Checked again on the UI thread because a cancel can come between reading the
                    // piece and running this post.
                    if (id != chatId) return;
                    buffer(owner).append(text);
                    showChat(owner, true, null, false);
                });
            }
        } catch (Exception e) {
            error = "请求失败：" + e.getMessage();
        } finally {
            if (c != null) c.disconnect();
        }
        String failure = error;
        runOnUiThread(() -> {
            // A stale chat posts nothing, so an error caused by cancelChat's disconnect never
            // replaces the "已停止" status.
            if (id != chatId) return;
            chatOwner = null;
            showChat(owner, false, failure == null ? "回复完成" : failure, failure != null);
        });
    }

    private static StringBuilder buffer(Fragment owner) {
        // The owner must be one of the two chat screens; any other fragment fails the cast.
        return owner instanceof AiAssistantFragment
                ? ((AiAssistantFragment) owner).buffer : ((BrainAnalysisFragment) owner).buffer;
    }

    // 把对话状态写回发起它的页面：忙碌标记、按钮文字、状态行和已收到的回复
    private void showChat(Fragment owner, boolean busy, String status, boolean error) {
        TextView result, state;
        Button button;
        String idleLabel;
        if (owner instanceof AiAssistantFragment) {
            AiAssistantFragment f = (AiAssistantFragment) owner;
            f.isBusy = busy;
            result = f.resultView;
            state = f.statusView;
            button = f.runButton;
            idleLabel = "运行";
        } else {
            BrainAnalysisFragment f = (BrainAnalysisFragment) owner;
            f.isBusy = busy;
            result = f.resultView;
            state = f.statusView;
            button = f.analyzeButton;
            idleLabel = "开始分析";
        }
        result.setText(buffer(owner));
        button.setText(busy ? "停止" : idleLabel);
        // A null status leaves the status line as it is, which is how each streamed piece
        // refreshes only the reply text and the button.
        if (status != null) {
            state.setText(status);
            state.setTextColor(error ? 0xFFC0392B : 0xFF757575);
        }
    }
}
