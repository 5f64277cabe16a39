/*
 * Checks that the main page connects to the typed address, sends lines, keeps the address for the
 * next launch, and switches screens by detaching and re-attaching the same fragment; a refused
 * connection must show a failure status.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

public class MainActivityTest extends AppTestBase {

    @Test
    public void connectsToTypedAddressKeepsItAndSwitchesScreens() throws Exception {
        connect();
        assertEquals("已连接 127.0.0.1:" + esp32.server.getLocalPort(), text(R.id.tv_main_status));
        activity.sendTextDirectly("hi");
        assertEquals("hi", received());
        assertEquals("^ENTER", received());

        click(R.id.btn_nav_hotkey);
        assertEquals(View.GONE, activity.findViewById(R.id.main_page).getVisibility());
        assertTrue(activity.hotkeyFragment.isResumed());
        click(R.id.btn_nav_mouse);
        // Leaving the hotkey screen detaches it rather than removing it, and returning puts the
        // same instance back in the container.
        assertTrue(activity.hotkeyFragment.isDetached());
        click(R.id.btn_nav_hotkey);
        assertSame(activity.hotkeyFragment,
                activity.getSupportFragmentManager().findFragmentById(R.id.screen_container));
        click(R.id.btn_nav_main);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_page).getVisibility());

        // A second activity restores the host from the shared preferences written by connect.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("127.0.0.1:" + esp32.server.getLocalPort(), ((EditText) again.findViewById(R.id.et_host)).getText().toString());
    }

    @Test
    public void refusedConnectionIsReported() throws Exception {
        int closedPort;
        // Opening and closing a server socket yields a port with nothing listening, so the connect
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        type(R.id.et_host, "127.0.0.1:" + closedPort);
        click(R.id.btn_connect);
        waitUntil(() -> text(R.id.tv_main_status).startsWith("连接失败"));
        assertFalse(activity.isRemoteReady());
    }
}
