/*
 * Keeps a user-editable grid of buttons, each holding a display name and a key-combination command
 * that is passed to MainActivity.sendControlCommand on tap. The list lives in the hotkeys field
 * and is stored in SharedPreferences as JSON by saveHotkeys. Every change is saved first and then
 * redrawn by renderHotkeys, which rebuilds all buttons from the list. Adding runs three chained
 * dialogs (name, modifiers, main key) that build a command of the form "^" plus modifiers and the
 * key. Long press removes an entry after confirmation.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// 一键组合键：自定义按钮矩阵，每个按钮绑定一条组合键指令，点击直接发送。
// 按钮名单用 SharedPreferences 持久化，首次进入自动塞入一套常用快捷键。
public class HotkeyFragment extends Fragment {

    private static final String PREFS_NAME = "hotkey_prefs";
    private static final String KEY_HOTKEYS = "hotkey_list";

    // 首次进入塞入的默认常用快捷键（{显示文字, 组合键指令}）
    public static final String[][] DEFAULT_HOTKEYS = {
            {"复制", "^CTRL+C"},
            {"粘贴", "^CTRL+V"},
            {"剪切", "^CTRL+X"},
            {"全选", "^CTRL+A"},
            {"撤销", "^CTRL+Z"},
            {"保存", "^CTRL+S"},
            {"查找", "^CTRL+F"},
            {"打印", "^CTRL+P"},
            {"打开", "^CTRL+O"},
            {"切换窗口", "^ALT+TAB"},
            {"关闭窗口", "^ALT+F4"},
            {"任务管理器", "^CTRL+SHIFT+ESC"},
            {"回到桌面", "^WIN+D"},
            {"刷新", "^F5"},
    };

    // 添加快捷键时可选的主键名（不含 Ctrl/Alt/Shift/Win 修饰键）
    public static final List<String> KEY_NAMES = Arrays.asList(
            "ENTER", "TAB", "ESC", "SPACE", "BACKSPACE", "DELETE",
            "HOME", "END", "PGUP", "PGDN", "UP", "DOWN", "LEFT", "RIGHT",
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12");

    public final Gson gson = new Gson();
    /**
     * Each element is {display name, command}; list order is the order of the buttons in the grid.
     */
    public final ArrayList<String[]> hotkeys = new ArrayList<>();

    public GridLayout hotkeyGrid;
    public TextView statusView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hotkey, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hotkeyGrid = view.findViewById(R.id.hotkey_grid);
        statusView = view.findViewById(R.id.tv_hotkey_status);

        view.findViewById(R.id.btn_hotkey_add).setOnClickListener(this::onAddClicked);

        // 读取已保存的按钮名单
        hotkeys.clear();
        SharedPreferences prefs = requireContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_HOTKEYS, null);
        if (json != null) {
            // Gson writes the ArrayList of String[] as a JSON array of arrays, so it reads back as
            // String[][].
            String[][] saved = gson.fromJson(json, String[][].class);
            if (saved != null) {
                for (String[] s : saved) hotkeys.add(s);
            }
        }
        // An empty list, including one where the user deleted every button, is refilled with the
        // defaults and saved the next time the view is created.
        if (hotkeys.isEmpty()) {
            // 首次进入：塞入默认常用快捷键
            for (String[] pair : DEFAULT_HOTKEYS) {
                hotkeys.add(new String[]{pair[0], pair[1]});
            }
            saveHotkeys();
        }
        renderHotkeys();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (statusView == null) return;
        MainActivity activity = (MainActivity) getActivity();
        // The connection state is checked again on every resume, so the text follows connects and
        // disconnects made on other screens.
        if (activity != null && activity.isRemoteReady()) {
            statusView.setText("设备已连接，点击按钮即可发送组合键");
            statusView.setTextColor(0xFF2F7D1A);
        } else {
            statusView.setText("未连接设备：请先在主界面连接并激活 ESP32");
            statusView.setTextColor(0xFFC0392B);
        }
    }

    // 把已保存的按钮名单渲染成网格
    public void renderHotkeys() {
        // All buttons are recreated from the list each time, so the index captured by each button
        // always matches its current list position.
        hotkeyGrid.removeAllViews();
        for (int i = 0; i < hotkeys.size(); i++) {
            String[] hk = hotkeys.get(i);
            Button btn = new Button(requireContext());
            btn.setText(hk[0]);
            btn.setTextSize(12);
            btn.setAllCaps(false);
            btn.setPadding(dpToPx(6), dpToPx(4), dpToPx(6), dpToPx(4));

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
            btn.setLayoutParams(lp);

            final String command = hk[1];
            btn.setOnClickListener(v -> {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.sendControlCommand(command);
                }
            });
            // 长按删除
            final int index = i;
            btn.setOnLongClickListener(v -> {
                new AlertDialog.Builder(requireContext())
                        .setTitle("删除快捷键")
                        .setMessage("确定删除「" + hotkeys.get(index)[0] + "」？")
                        .setPositiveButton("删除", (d, w) -> {
                            // Removing by index shifts later entries down, which is why the grid
                            // is rebuilt right away to refresh every captured index.
                            hotkeys.remove(index);
                            saveHotkeys();
                            renderHotkeys();
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            });
            hotkeyGrid.addView(btn);
        }
    }

    // 点「添加」：弹出输入框填按钮名，再让用户选修饰键和主键，自动拼成组合键存进去
    private void onAddClicked(View v) {
        Context ctx = requireContext();
        EditText input = new EditText(ctx);
        input.setHint("按钮名，例如：复制");

        new AlertDialog.Builder(ctx)
                .setTitle("添加快捷键")
                .setView(input)
                .setPositiveButton("下一步", (d, w) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(ctx, "按钮不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Empty or blank names end the flow with a toast; duplicate names are
                    // accepted.
                    pickModifiers(ctx, name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 第二步：多选修饰键，再选主键
    private void pickModifiers(Context ctx, String name) {
        String[] mods = {"Ctrl", "Alt", "Shift", "Win"};
        boolean[] checked = new boolean[mods.length];
        new AlertDialog.Builder(ctx)
                .setTitle("选择修饰键（可多选）")
                .setMultiChoiceItems(mods, checked, (d, idx, on) -> checked[idx] = on)
                .setPositiveButton("下一步", (d, w) -> pickKey(ctx, name, checked))
                .setNegativeButton("取消", null)
                .show();
    }

    // 第三步：选主键，确认后拼装指令
    private void pickKey(Context ctx, String name, boolean[] modChecked) {
        String[] keys = KEY_NAMES.toArray(new String[0]);
        // Starts at 0 because the dialog preselects the first key, ENTER, and confirming without a
        // tap keeps that choice.
        final int[] picked = {0};
        new AlertDialog.Builder(ctx)
                .setTitle("选择主键")
                .setSingleChoiceItems(keys, 0, (d, idx) -> picked[0] = idx)
                .setPositiveButton("完成", (d, w) -> {
                    StringBuilder prefix = new StringBuilder();
                    // Modifiers are always written in the order CTRL, ALT, SHIFT, WIN, whatever
                    // order they were ticked in. Ctrl and Shift with F5 gives "^CTRL+SHIFT+F5"; no
                    // modifier with F5 gives "^F5".
                    if (modChecked[0]) prefix.append("CTRL+");
                    if (modChecked[1]) prefix.append("ALT+");
                    if (modChecked[2]) prefix.append("SHIFT+");
                    if (modChecked[3]) prefix.append("WIN+");

                    String mainKey = KEY_NAMES.get(picked[0]);
                    String command = "^" + prefix + mainKey;
                    hotkeys.add(new String[]{name, command});
                    saveHotkeys();
                    renderHotkeys();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void saveHotkeys() {
        SharedPreferences prefs = requireContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes the JSON in the background, and the in-memory list stays the copy every
        // method reads.
        prefs.edit().putString(KEY_HOTKEYS, gson.toJson(hotkeys)).apply();
    }

    public int dpToPx(int dp) {
        // The result is rounded to whole pixels: 6 dp at density 2.75 is 16.5, which rounds to 17
        // px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
