/*
 * Drives the touch pad and buttons of the mouse screen and checks each line the device gets: a
 * tap, a long press, drag mode including a cancelled touch, and the double, right and scroll
 * buttons.
 */
package com.example.myapplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

public class MouseFragmentTest extends AppTestBase {

    /**
     * Positions are given as fractions of the pad's size, so 0.5 means halfway across.
     */
    private void touch(int action, float x, float y) {
        View pad = activity.findViewById(R.id.mouse_pad);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * pad.getWidth(), y * pad.getHeight(), 0));
    }

    @Test
    public void padAndButtonsSendMouseCommands() throws Exception {
        click(R.id.btn_nav_mouse);
        assertTrue(text(R.id.tv_mouse_status).startsWith("未连接设备"));
        click(R.id.btn_nav_main);
        connect();
        click(R.id.btn_nav_mouse);
        assertTrue(text(R.id.tv_mouse_status).startsWith("设备已连接"));

        touch(MotionEvent.ACTION_DOWN, 0.5f, 0);
        touch(MotionEvent.ACTION_UP, 0.5f, 0);
        // A touch halfway across the top edge becomes =MOVE:5000,0, so positions reach the device
        // scaled to 0 through 10000, and a quick release becomes a click.
        assertEquals("=MOVE:5000,0", received());
        assertEquals("=CLICK_LEFT", received());

        touch(MotionEvent.ACTION_DOWN, 1, 1);
        // Holding for 500 ms turns the release into a press and a release instead of a click.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(MotionEvent.ACTION_UP, 1, 1);
        assertEquals("=MOVE:10000,10000", received());
        assertEquals("=PRESS_LEFT", received());
        assertEquals("=RELEASE_LEFT", received());

        click(R.id.switch_mouse_drag);
        assertTrue(text(R.id.tv_mouse_status).contains("拖拽模式已开启"));
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 0.5f, 0);
        touch(MotionEvent.ACTION_UP, 0.5f, 0);
        assertEquals("=PRESS_LEFT", received());
        assertEquals("=MOVE:0,0", received());
        assertEquals("=MOVE:5000,0", received());
        assertEquals("=RELEASE_LEFT", received());

        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // A cancelled touch in drag mode still releases the button.
        touch(MotionEvent.ACTION_CANCEL, 0, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("=PRESS_LEFT", received());
        assertEquals("=MOVE:0,0", received());
        assertEquals("=RELEASE_LEFT", received());

        click(R.id.btn_mouse_double);
        click(R.id.btn_mouse_right);
        click(R.id.btn_mouse_down);
        assertEquals("=DOUBLE_LEFT", received());
        assertEquals("=CLICK_RIGHT", received());
        assertEquals("=SCROLL_DOWN:3", received());
    }
}
