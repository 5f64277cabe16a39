/*
 * Covers the hotkey screen: the default buttons send their combinations, and a combination added
 * through the name, modifier and key dialogs is sent and still there after leaving the screen. A
 * blank name is refused, and a long press deletes a button once confirmed.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HotkeyFragmentTest extends AppTestBase {

    private GridLayout grid() {
        return activity.findViewById(R.id.hotkey_grid);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void defaultsSendAndAddedCombinationIsKept() throws Exception {
        connect();
        click(R.id.btn_nav_hotkey);
        assertEquals(HotkeyFragment.DEFAULT_HOTKEYS.length, grid().getChildCount());
        grid().getChildAt(0).performClick();
        assertEquals("^CTRL+C", received());

        click(R.id.btn_hotkey_add);
        ((EditText) shadowOf(dialog()).getView()).setText("强制刷新");
        confirm();
        // Picks the modifiers at positions 0 and 2, which the assertion below shows to be CTRL and
        // SHIFT.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(2);
        confirm();
        shadowOf(dialog()).clickOnItem(HotkeyFragment.KEY_NAMES.indexOf("F5"));
        confirm();

        // Switching away and back rebuilds the grid, so the added button must come from the kept
        // list.
        click(R.id.btn_nav_main);
        click(R.id.btn_nav_hotkey);
        Button added = (Button) grid().getChildAt(grid().getChildCount() - 1);
        assertEquals("强制刷新", added.getText().toString());
        added.performClick();
        assertEquals("^CTRL+SHIFT+F5", received());
    }

    @Test
    public void emptyNameIsRefusedAndLongPressDeletes() {
        click(R.id.btn_nav_hotkey);
        click(R.id.btn_hotkey_add);
        ((EditText) shadowOf(dialog()).getView()).setText("  ");
        confirm();
        assertEquals("按钮不能为空", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the name dialog, so the refusal did not move on to the
        // modifier step.
        assertEquals("添加快捷键", shadowOf(dialog()).getTitle().toString());

        grid().getChildAt(0).performLongClick();
        confirm();
        assertEquals(HotkeyFragment.DEFAULT_HOTKEYS.length - 1, grid().getChildCount());
        assertEquals("粘贴", ((Button) grid().getChildAt(0)).getText().toString());
    }
}
