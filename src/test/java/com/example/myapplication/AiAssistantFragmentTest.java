/*
 * Drives the AI screen against the AiChatStub and Esp32Stub servers: a prompt loaded from a picked
 * file is answered, streamed into the result view and passed on to the device. A second test
 * checks what an empty prompt, a blank API key and a stop in mid-stream leave in the status line
 * and the buffer.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AiAssistantFragmentTest extends AppTestBase {

    private void ask(String prompt) {
        type(R.id.et_ai_input, prompt);
        click(R.id.btn_ai_run);
    }

    @Test
    public void loadedFileIsAskedAndReplySentToPc() throws Exception {
        connect();
        click(R.id.btn_nav_ai);
        File file = new File(activity.getCacheDir(), "question.txt");
        Files.write(file.toPath(), "你好 ESP32".getBytes(StandardCharsets.UTF_8));
        click(R.id.btn_ai_file);
        // Answers the file picker the screen launched with the file's Uri, as a user picking that
        // file would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertEquals("你好 ESP32", text(R.id.et_ai_input));

        click(R.id.btn_ai_run);
        assertEquals("停止", text(R.id.btn_ai_run));
        waitUntil(() -> text(R.id.tv_ai_status).equals("回复完成"));
        // The stub counts code points, and "你好 ESP32" has eight: two characters, a space, and five
        // letters and digits.
        String reply = "你发来了 8 个字符：你好 ESP32";
        assertEquals(reply + "\n", text(R.id.tv_ai_result));
        assertEquals("运行", text(R.id.btn_ai_run));

        // Send to input pushes the reply as one line, and send direct pushes it again followed by
        // "^ENTER", hence the three lines below.
        click(R.id.btn_ai_send_to_input);
        click(R.id.btn_ai_send_direct);
        assertEquals(reply, received());
        assertEquals(reply, received());
        assertEquals("^ENTER", received());
        click(R.id.btn_ai_clear);
        click(R.id.btn_ai_send_direct);
        assertEquals("还没有 AI 回复，请先点「运行」", ShadowToast.getTextOfLatestToast());

        click(R.id.chip_ai_translate);
        click(R.id.chip_ai_translate);
        assertEquals("帮我翻译下面内容:\n你好 ESP32", text(R.id.et_ai_input));
    }

    @Test
    public void emptyPromptRefusedKeyAndStopWhileStreaming() throws Exception {
        connect();
        click(R.id.btn_nav_ai);
        ask("  \n ");
        assertEquals("请先输入内容", text(R.id.tv_ai_status));

        click(R.id.btn_nav_main);
        type(R.id.et_api_key, "");
        click(R.id.btn_nav_ai);
        ask("hello");
        waitUntil(() -> text(R.id.tv_ai_status).startsWith("请求失败：HTTP 401"));
        assertFalse(activity.aiFragment.isBusy);

        click(R.id.btn_nav_main);
        type(R.id.et_api_key, "test-key");
        click(R.id.btn_nav_ai);
        // A 320-character prompt makes a long reply that the stub streams one character every 20
        // ms, so it is still running when stop is clicked.
        ask("a long question ".repeat(20));
        waitUntil(() -> activity.aiFragment.buffer.length() > 0);
        assertTrue(activity.aiFragment.isBusy);
        click(R.id.btn_ai_run);
        assertEquals("已停止", text(R.id.tv_ai_status));
        assertEquals("运行", text(R.id.btn_ai_run));
        // After the stop, any posts still queued carry a stale chat id, so the buffer must not
        // grow while the stream keeps sending.
        int shown = activity.aiFragment.buffer.length();
        Thread.sleep(200);
        idle();
        assertEquals(shown, activity.aiFragment.buffer.length());
    }
}
