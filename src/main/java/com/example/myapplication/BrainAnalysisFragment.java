/*
 * Gets one image from the camera or the gallery, shows it as a preview and keeps it as a base64
 * JPEG string for MainActivity.startImageChat; the result text can then be sent to the remote
 * device. Both sources end in loadImage, which calls decodeSampledBitmap, compresses the bitmap
 * and stores imageBase64. The analyze button reads imageBase64 only after validateImage accepts
 * it. The camera path must store imageUri before launching, because the camera callback only
 * reports success and reads the photo back from that uri. The isBusy flag makes the analyze button
 * cancel instead of starting a new request.
 */
package com.example.myapplication;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * AI 脑子界面：选图 → 直接分析 → 点结果发给远程设备。
 */
public class BrainAnalysisFragment extends Fragment {

    public TextView statusView;
    public TextView resultView;
    public TextView placeholderView;
    public ImageView imageView;
    public Button cameraButton;
    public Button galleryButton;
    public Button analyzeButton;
    public Button toInputButton;
    public Button sendDirectButton;

    public boolean isBusy = false;                          // 当前是否正在等 AI 回复
    public final StringBuilder buffer = new StringBuilder(); // 流式回复累积缓冲

    // 拍照得到的原图文件 uri
    public Uri imageUri = null;
    // 要发给 AI 的图片（base64 JPEG），选图时就算好
    public String imageBase64 = null;

    // 系统相机：用内置 FileProvider 安全拿到原图（不经过缩略图）
    public final ActivityResultLauncher<Uri> takePictureLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.TakePicture(),
                    this::onCameraResult);

    // 系统选图器：读原图解码
    public final ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    this::onImagePicked);

    // 相机权限申请，授权后自动启动拍照
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    (granted) -> { if (granted) launchCamera(); });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brain_analysis, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusView = view.findViewById(R.id.tv_bra_status);
        resultView = view.findViewById(R.id.tv_bra_result);
        placeholderView = view.findViewById(R.id.tv_bra_placeholder);
        imageView = view.findViewById(R.id.iv_bra_image);
        cameraButton = view.findViewById(R.id.btn_bra_camera);
        galleryButton = view.findViewById(R.id.btn_bra_gallery);
        analyzeButton = view.findViewById(R.id.btn_bra_analyze);
        toInputButton = view.findViewById(R.id.btn_bra_to_input);
        sendDirectButton = view.findViewById(R.id.btn_bra_send_direct);

        // 拍照：按运行时权限申请，授权了就拉起系统相机
        cameraButton.setOnClickListener((v) -> {
            // The permission dialog is skipped when CAMERA is already granted. Otherwise
            // permissionLauncher asks and its callback calls launchCamera only on a grant, so a
            // denial does nothing further.
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                permissionLauncher.launch(Manifest.permission.CAMERA);
            }
        });

        // 选图按钮：拉起系统选图器
        galleryButton.setOnClickListener((v) -> pickImageLauncher.launch("image/*"));

        // 开始分析：把图片发给 AI 分析；正在生成时再点则停止
        analyzeButton.setOnClickListener((v) -> {
            // While a reply is pending the button stops it through the activity; otherwise it
            // needs a loaded image before starting the image chat.
            if (isBusy) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.cancelChat();
            } else {
                if (!validateImage()) return;
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.startImageChat(imageBase64);
            }
        });

        // 填入输入框：把分析结果填入 PC 远程输入框
        toInputButton.setOnClickListener((v) -> sendResult(false));

        // 发送：直接发送到远程设备
        sendDirectButton.setOnClickListener((v) -> sendResult(true));

        // 视图重建后恢复已选图片的预览
        if (imageBase64 != null && !imageBase64.isEmpty()) {
            // The stored JPEG is decoded again to restore the preview. A failed decode, or any
            // exception, leaves the placeholder showing and imageBase64 unchanged.
            try {
                byte[] bytes = Base64.decode(imageBase64, Base64.NO_WRAP);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                    placeholderView.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * 开始分析前检查是否已选图，返回是否可以分析。
     */
    private boolean validateImage() {
        if (imageBase64 == null || imageBase64.isEmpty()) {
            statusView.setText("未检测到图片，请选一张图再分析");
            statusView.setTextColor(0xFFFF5252);
            return false;
        }
        return true;
    }

    /** 相机拍照结果回调：原图写进 imageUri，正常读本地文件即可 */
    private void onCameraResult(@Nullable Boolean success) {
        // TakePicture reports only a Boolean. The photo is read from imageUri, and a false or null
        // result is treated as a cancel.
        if (Boolean.TRUE.equals(success) && imageUri != null) {
            loadImage(imageUri);
        } else {
            statusView.setText("已取消拍照");
        }
    }

    /** 选图后解码原图、预览、转 base64 */
    private void onImagePicked(@Nullable Uri uri) {
        if (uri != null) loadImage(uri);
    }

    /** 读本地原图解码并写入预览 + base64 */
    public void loadImage(Uri uri) {
        try {
            // A null bitmap means the stream could not be decoded as an image; preview and
            // imageBase64 keep their previous values.
            Bitmap bitmap = decodeSampledBitmap(uri);
            if (bitmap == null) {
                Toast.makeText(getContext(), "图片解析失败", Toast.LENGTH_SHORT).show();
                return;
            }
            imageView.setImageBitmap(bitmap);
            placeholderView.setVisibility(View.GONE);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 85 JPEG is what goes to the AI, whatever the source format was.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            imageBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            // The shown size is the base64 character count divided by 1024 with integer division,
            // so a 150000-character string shows as 146 KB. That is about a third larger than the
            // JPEG bytes.
            statusView.setText("🖼️ 已载入图片（" + (imageBase64.length() / 1024) + " KB）。点「开始分析」");
        } catch (Exception e) {
            // Some exceptions carry no message, so toString is used as a fallback and the toast
            // never shows the word null.
            String detail = e.getMessage();
            if (detail == null) detail = e.toString();
            Toast.makeText(getContext(), "读取图片失败：" + detail, Toast.LENGTH_SHORT).show();
        }
    }

    /** 拉起系统相机：FileProvider 创建一个原图文件 uri，相机写进去后回调读取 */
    public void launchCamera() {
        try {
            // Photos go into an images folder under the app cache. The millisecond timestamp gives
            // each shot its own file name, so an earlier photo is not overwritten.
            File imagesDir = new File(requireContext().getCacheDir(), "images");
            if (!imagesDir.exists()) imagesDir.mkdirs();
            File file = new File(imagesDir,
                    "brain_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider"; it has to match a provider
            // declared with that authority, or getUriForFile throws and the catch below shows the
            // error.
            imageUri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", file);
            takePictureLauncher.launch(imageUri);
        } catch (Exception e) {
            String detail = e.getMessage();
            if (detail == null) detail = e.toString();
            Toast.makeText(getContext(), "无法启动相机：" + detail, Toast.LENGTH_SHORT).show();
        }
    }

    /** 按给定 uri 读本地图片，长边超过 1280 时按 2 的倍数下采样后返回 */
    public Bitmap decodeSampledBitmap(Uri uri) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass only reads width and height into opts without allocating pixels; that
        // stream is consumed, so a second stream is opened for the real decode.
        opts.inJustDecodeBounds = true;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        final int maxEdge = 1280; // 图片最大边长
        int sample = 1;
        int longEdge = Math.max(opts.outWidth, opts.outHeight);
        while (longEdge / sample > maxEdge) sample *= 2;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            // A fresh Options object is used so inJustDecodeBounds from the first pass is not
            // carried over, which would make this decode return no bitmap.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    /** 把分析结果发到远程设备（toDirect=true）或填入 PC 远程输入框（false） */
    public void sendResult(boolean toDirect) {
        String text = resultView.getText().toString().trim();
        // A result that is empty after trimming, or starts with "（选图后", counts as no analysis yet
        // and only shows a toast.
        if (text.isEmpty() || text.startsWith("（选图后")) {
            Toast.makeText(getContext(), "还没有分析结果，请先点「开始分析」", Toast.LENGTH_SHORT).show();
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        if (toDirect) activity.sendTextDirectly(text);
        else activity.sendTextToInput(text);
    }
}
