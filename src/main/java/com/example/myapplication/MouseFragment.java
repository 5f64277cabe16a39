/*
 * Turns touches on a pad view into mouse commands for MainActivity.sendControlCommand. Finger
 * position is sent as absolute coordinates scaled to 0..10000. The touch listener, a delayed
 * long-press runnable on the main-thread handler, and the drag switch share the leftPressed flag,
 * which records whether a PRESS_LEFT still awaits its RELEASE_LEFT. Every command sent also
 * refreshes the connection status text.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

// 虚拟触摸板：把手指在板上的绝对坐标发给 ESP32 模拟 HID 鼠标。
// 轻点=左键单击，长按=按住左键（抬起时松开）；下方按钮为左键/双击/右键/中键和滚轮。
public class MouseFragment extends Fragment {

    public View touchPad;
    public TextView statusView;
    public Switch dragSwitch;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public float downX, downY;        // 按下时的手指位置，用于判断移动是否超过阈值
    public boolean hasMoved;          // 这次按下后是否产生过有效移动
    public boolean isLongPressing;    // 长按状态（抬起时不误触单击）
    public boolean dragMode;          // 拖拽模式开关状态

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mouse, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        touchPad = view.findViewById(R.id.mouse_pad);
        statusView = view.findViewById(R.id.tv_mouse_status);
        dragSwitch = view.findViewById(R.id.switch_mouse_drag);

        touchPad.setOnTouchListener((v, e) -> {
            // 手指坐标归一化到 0..10000 的触摸板坐标空间
            int ax = (int) Math.max(0, Math.min(10000, (long) e.getX() * 10000 / v.getWidth()));
            int ay = (int) Math.max(0, Math.min(10000, (long) e.getY() * 10000 / v.getHeight()));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    hasMoved = false;
                    isLongPressing = false;
                    // The same runnable instance is posted and removed, so removeCallbacks later
                    // cancels exactly this pending long press.
                    handler.postDelayed(longPressRunnable, 450); // 长按阈值
                    // 滑动即拖拽：手指一落就自动按住左键
                    if (dragSwitch != null && dragSwitch.isChecked() && !leftPressed) {
                        leftPressed = true;
                        sendCommand("=PRESS_LEFT");
                    }
                    // 直接跳到落点
                    sendCommand("=MOVE:" + ax + "," + ay);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // 直接发绝对坐标：手指位置 = 光标屏幕位置
                    sendCommand("=MOVE:" + ax + "," + ay);
                    // Any move event marks the gesture as moved, even under 8 px, so a finger
                    // lifted after one will not send a click.
                    hasMoved = true;
                    // Only movement over 8 px from the down point cancels the long press; smaller
                    // jitter still lets it fire after 450 ms.
                    if (Math.abs(e.getX() - downX) > 8 || Math.abs(e.getY() - downY) > 8) {
                        // 移动超阈值：取消长按（左键若按住即拖拽中）
                        handler.removeCallbacks(longPressRunnable);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressRunnable);
                    // Releasing takes priority over clicking: after a long press or a drag-mode
                    // press, lifting only releases the button.
                    if (leftPressed) {
                        // 滑动结束：松开按住的左键，拖拽落下
                        leftPressed = false;
                        sendCommand("=RELEASE_LEFT");
                    } else if (!hasMoved && !isLongPressing) {
                        sendCommand("=CLICK_LEFT"); // 没怎么动手指 = 单击
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // 手势被系统取消：不单击，也不留长按，按住的左键要松开
                    handler.removeCallbacks(longPressRunnable);
                    if (leftPressed) {
                        leftPressed = false;
                        sendCommand("=RELEASE_LEFT");
                    }
                    return true;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        });

        // 左/中/右 = 按下并松开；上/下 = 滚轮上下滚
        Button left = view.findViewById(R.id.btn_mouse_left);
        Button dbl = view.findViewById(R.id.btn_mouse_double);
        Button right = view.findViewById(R.id.btn_mouse_right);
        Button mid = view.findViewById(R.id.btn_mouse_middle);
        Button up = view.findViewById(R.id.btn_mouse_up);
        Button down = view.findViewById(R.id.btn_mouse_down);
        left.setOnClickListener(v -> sendCommand("=CLICK_LEFT"));
        dbl.setOnClickListener(v -> sendCommand("=DOUBLE_LEFT"));
        right.setOnClickListener(v -> sendCommand("=CLICK_RIGHT"));
        mid.setOnClickListener(v -> sendCommand("=CLICK_MIDDLE"));
        up.setOnClickListener(v -> sendCommand("=SCROLL_UP:3")); // 上翻 3 格
        down.setOnClickListener(v -> sendCommand("=SCROLL_DOWN:3")); // 下翻 3 格

        // 开关记录拖拽模式，并刷新状态提示
        dragSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            dragMode = isChecked;
            updateStatus();
        });

        updateStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatus();
    }

    // 发一条指令给 ESP32 并刷新状态
    public void sendCommand(String command) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.sendControlCommand(command);
            // The status refreshes after every send only when an activity is attached; without one
            // the command is dropped.
            updateStatus();
        }
    }

    public boolean leftPressed;      // 当前是否按住着左键（长按触发或拖拽模式）

    // 长按阈值到：按住左键，抬起时松开
    public final Runnable longPressRunnable = () -> {
        // isLongPressing keeps the following ACTION_UP from adding a click, and leftPressed makes
        // that ACTION_UP send the release.
        isLongPressing = true;
        leftPressed = true;
        sendCommand("=PRESS_LEFT");
    };

    @Override
    public void onDestroyView() {
        // The pending long press is removed first so it cannot fire a press after the view is
        // gone, and any held button is released.
        handler.removeCallbacks(longPressRunnable);
        if (leftPressed) {        // 离开界面别卡住鼠标按住
            leftPressed = false;
            sendCommand("=RELEASE_LEFT");
        }
        super.onDestroyView();
    }

    public void updateStatus() {
        if (statusView == null) return;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && activity.isRemoteReady()) {
            // dragMode only changes the wording here; the touch handling reads the switch itself.
            String lock = dragMode
                    ? "（拖拽模式已开启，按住触控板=按住左键）" : "";
            statusView.setText("设备已连接，鼠标指令可直接生效" + lock);
            statusView.setTextColor(0xFF2F7D1A);
        } else {
            statusView.setText("未连接设备：请先在主界面连接并激活 ESP32");
            statusView.setTextColor(0xFFC0392B);
        }
    }
}
