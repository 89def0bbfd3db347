/*
 * Handles CameraX's in-memory capture. On success it copies the first plane's bytes, closes the
 * frame, has PhotographActivity turn the bytes into a bitmap, then stores it, shows it and opens
 * the preview dialog. On failure it re-enables the buttons and toasts the exception message, or
 * the exception itself when there is no message.
 */
package com.velleria.sys

import android.widget.Toast

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy

/** 拍照结果：成功时显示照片并打开预览弹窗，失败时恢复按钮并提示 */
class ImageCaptureCallback(private val activity: PhotographActivity) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // The frame is closed as soon as its bytes are copied, and everything after this works
        // from the copy.
        image.close()
        // 前置摄像头的照片需要水平镜像
        val bitmap = activity.processCapturedBytes(bytes, mirror = activity.lensFacing == CameraSelector.LENS_FACING_FRONT)
        activity.capturedBitmap = bitmap
        activity.showStaticImage(bitmap)
        activity.showPreviewDialog(bitmap)
    }

    override fun onError(exception: ImageCaptureException) {
        activity.setButtonsEnabled(true)
        Toast.makeText(activity, exception.message ?: exception.toString(), Toast.LENGTH_SHORT).show()
    }
}
