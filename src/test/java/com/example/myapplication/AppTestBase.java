/*
 * What the screen tests share: the ESP32 and AI stand-ins started in-process on free loopback
 * ports, MainActivity launched as the app starts, and the steps a user takes on the main page.
 */
package com.example.myapplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.AiChatStub;
import stubs.Esp32Stub;

/**
 * Every screen test runs on Robolectric with native graphics and gets fresh servers and a fresh
 * activity for each test method.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    Esp32Stub esp32;
    AiChatStub ai;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets each server take a free port, which connect reads back from the server.
        esp32 = new Esp32Stub(0);
        ai = new AiChatStub(0);
        // setup drives the activity through create, start and resume, as when the app opens.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() throws Exception {
        // Destroying the activity runs onDestroy, which cancels any chat and closes the device
        // socket before the servers are stopped.
        controller.pause().stop().destroy();
        esp32.server.close();
        ai.server.stop(0);
    }

    /** Types both stand-ins' addresses on the main page and connects to the ESP32. */
    void connect() {
        type(R.id.et_host, "127.0.0.1:" + esp32.server.getLocalPort());
        type(R.id.et_chat_url, "http://127.0.0.1:" + ai.server.getAddress().getPort() + "/v1/chat/completions");
        type(R.id.et_api_key, "test-key");
        type(R.id.et_model, "test-model");
        click(R.id.btn_connect);
        // Connecting runs on the activity's background thread, so the test waits until the socket
        // is ready.
        waitUntil(activity::isRemoteReady);
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Running the main looper after each click applies any work the click posted.
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper each time so results posted
     * with runOnUiThread reach the views; it fails the test on timeout.
     */
    void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** The next line the ESP32 stand-in got. */
    String received() throws InterruptedException {
        // Gives null if no line arrives within five seconds, which then fails the caller's
        // assertEquals.
        return esp32.received.poll(5, TimeUnit.SECONDS);
    }
}
