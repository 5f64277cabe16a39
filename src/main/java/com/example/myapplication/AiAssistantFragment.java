/*
 * Lets the user type a prompt, add fixed request prefixes with chips, or load a file's text into
 * the input, then hands the prompt to the hosting MainActivity to run as a chat. The reply text is
 * later sent back through that activity. All real work is done by MainActivity calls; this class
 * only reads and writes its views, the isBusy flag and buffer. isBusy decides whether the run
 * button starts or cancels a chat.
 */
package com.example.myapplication;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * AI 助手界面：输入提问 + 常用快捷前缀。
 * 结果支持发到远程设备或填入输入框再发。
 * 支持从手机选文件，内容读进输入框。
 */
public class AiAssistantFragment extends Fragment {

    public EditText inputEdit;
    public Button runButton;       // 运行（发给 AI）
    public Button sendDirectButton; // 发到远程设备
    public Button sendToInputButton; // 填入远程输入框
    public Button fileButton;
    public Button clearButton;
    public TextView statusView;
    public TextView resultView;

    public boolean isBusy = false;                          // 当前是否正在等 AI 回复
    public final StringBuilder buffer = new StringBuilder(); // 流式回复累积缓冲

    // 系统文件选择器：选完回 onFilePicked()
    public final ActivityResultLauncher<String> pickFileLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    this::onFilePicked);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ai_assistant, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusView = view.findViewById(R.id.tv_ai_status);
        resultView = view.findViewById(R.id.tv_ai_result);
        inputEdit = view.findViewById(R.id.et_ai_input);
        fileButton = view.findViewById(R.id.btn_ai_file);
        clearButton = view.findViewById(R.id.btn_ai_clear);
        runButton = view.findViewById(R.id.btn_ai_run);
        sendDirectButton = view.findViewById(R.id.btn_ai_send_direct);
        sendToInputButton = view.findViewById(R.id.btn_ai_send_to_input);

        // 顶部快捷 chip：点一下就把对应前缀拼到输入框最前面，不覆盖已有内容
        view.findViewById(R.id.chip_ai_summary).setOnClickListener(
                (v) -> prependToInput("帮我总结下面文档:\n"));
        view.findViewById(R.id.chip_ai_translate).setOnClickListener(
                (v) -> prependToInput("帮我翻译下面内容:\n"));
        view.findViewById(R.id.chip_ai_polish).setOnClickListener(
                (v) -> prependToInput("帮我改写润色下面内容:\n"));
        view.findViewById(R.id.chip_ai_extract).setOnClickListener(
                (v) -> prependToInput("帮我提取要点:\n"));

        fileButton.setOnClickListener((v) -> pickFileLauncher.launch("*/*"));
        clearButton.setOnClickListener((v) -> {
            resultView.setText("AI 回复会逐字显示在这里。");
            statusView.setText("等待发送");
            // buffer is emptied together with the two views, so the shown text and the
            // accumulation buffer both start from nothing.
            buffer.setLength(0);
        });

        // 运行：把输入框内容发给 AI；正在生成时再点则停止
        runButton.setOnClickListener((v) -> {
            // While a reply is pending, the same button acts as stop: it asks the activity to
            // cancel and never reads the input.
            if (isBusy) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.cancelChat();
            } else {
                // Because of the trim, input made only of spaces or newlines counts as empty and
                // never reaches startChat.
                String prompt = inputEdit.getText().toString().trim();
                if (prompt.isEmpty()) {
                    statusView.setText("请先输入内容");
                    return;
                }
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.startChat(prompt);
            }
        });

        sendDirectButton.setOnClickListener((v) -> sendResult(true));
        sendToInputButton.setOnClickListener((v) -> sendResult(false));
    }

    /** 把选中文件的文本内容填进输入框 */
    private void onFilePicked(@Nullable Uri uri) {
        // GetContent delivers null when the user backs out of the picker, so nothing changes in
        // that case.
        if (uri == null) return;
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        String content = activity.readUriText(uri);
        // readUriText signals a failed read with null; the current input is kept and only the
        // status reports the failure.
        if (content == null) {
            statusView.setText("读取文件失败");
            return;
        }
        // The file text replaces the whole input rather than being appended, and the cursor is
        // moved to its end.
        inputEdit.setText(content);
        inputEdit.setSelection(content.length());
        statusView.setText("文件已读入，编辑后点「运行」");
        statusView.setTextColor(0xFF757575);
    }

    /** 在输入框最前面拼上前缀（已有同样前缀就不重复加） */
    public void prependToInput(String prefix) {
        String current = inputEdit.getText().toString();
        // Only an identical prefix at the very start is skipped. Repeated taps of one chip add it
        // once, but different chips stack: tapping translate and then summary puts the summary
        // prefix in front of the translate one.
        if (current.startsWith(prefix)) return;
        inputEdit.setText(prefix + current);
        // setText resets the cursor, so it is moved to the new end and focus is requested to keep
        // typing after the existing text.
        inputEdit.setSelection(inputEdit.getText().length());
        inputEdit.requestFocus();
    }

    /** 把回复文本发到远程设备（toDirect=true）或填入 PC 输入框（false） */
    private void sendResult(boolean toDirect) {
        String text = resultView.getText().toString().trim();
        // A reply that is empty after trimming, or that is still the placeholder, counts as no
        // result and only shows a toast.
        if (text.isEmpty() || text.startsWith("AI 回复会逐字显示在这里")) {
            Toast.makeText(getContext(), "还没有 AI 回复，请先点「运行」", Toast.LENGTH_SHORT).show();
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        if (toDirect) activity.sendTextDirectly(text);
        else activity.sendTextToInput(text);
    }
}
