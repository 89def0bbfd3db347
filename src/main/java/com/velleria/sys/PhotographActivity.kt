/*
 * Takes a photo with the camera or picks one from the gallery, shows it in a preview dialog, and
 * uploads it to Alibaba Cloud OSS as a fixed-size JPEG, returning the object's md5 key to the
 * caller. onCreate reads the intent extras, decrypts the OSS credentials from them and starts
 * CameraX with a preview and an ImageCapture use case. The Confirm button disables the bottom
 * buttons, then either opens the preview dialog for a static image or hands a capture to
 * ImageCaptureCallback. The preview dialog keeps its rotation and options in the preview* fields,
 * so it can be rebuilt on rotation without losing them. Its upload button calls uploadBitmap,
 * which resizes, writes and uploads the image on the IO dispatcher, then sets RESULT_OK and
 * finishes on HTTP 200. The buttons come back on if the dialog is cancelled or the upload fails.
 */
package com.velleria.sys

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest

import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.NoSuchAlgorithmException

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single screen for the whole capture, preview and upload flow; the preview dialog views are built
 * in code rather than from a layout.
 */
class PhotographActivity : ComponentActivity() {

    /**
     * Views from activity_photograph; the live camera preview and photodataimg take turns on
     * screen, depending on showingStaticImage.
     */
    private lateinit var previewView: PreviewView
    private lateinit var photodataimg: ImageView
    private lateinit var referenceImage: ImageView
    private lateinit var referenceContainer: FrameLayout
    /**
     * Drawn over the live preview only; it is hidden together with previewView whenever a static
     * image is shown.
     */
    private lateinit var faceGuideView: FaceGuideView

    /**
     * Set asynchronously by startCamera's listener; bindCamera does nothing until it is non-null.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Null until the first bindCamera, in which case Confirm only re-enables the buttons; it is
     * assigned even when binding throws.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Kept apart so Confirm can unbind just the preview, which freezes the feed while ImageCapture
     * stays bound for takePicture.
     */
    private var previewUseCase: Preview? = null
    /**
     * Toggled between front and back by onCameraClick and read by bindCamera on every rebind.
     */
    var lensFacing = CameraSelector.LENS_FACING_FRONT
    /**
     * Selects the Confirm branch: true means the preview dialog opens for capturedBitmap instead
     * of taking a new picture.
     */
    private var showingStaticImage = false
    /**
     * Set by loadImageFromUri; showStaticImage only displays a bitmap and does not store it here.
     */
    var capturedBitmap: Bitmap? = null

    // 预览弹窗
    private var previewDialog: Dialog? = null
    /**
     * Source bitmap for buildPreviewLayout; the extra rotation is applied to its pixels only when
     * upload is pressed.
     */
    private var previewBitmap: Bitmap? = null
    /**
     * Multiples of 90 in 0..270, shown through View.rotation until upload.
     */
    private var previewExtraRotation = 0
    /**
     * Unlike the other preview fields, showPreviewDialog does not reset this one, so its checked
     * state carries over to the next dialog in the same activity.
     */
    private var previewUseNewBg = false
    private var previewMagazine = false
    /**
     * One of the BgOption values office, gym or travel; it is sent back as backgroundType.
     */
    private var previewSelectedBg = "office"
    /**
     * Set just before the dialog is dismissed for upload, so the dismiss listener leaves the
     * buttons disabled while the upload runs.
     */
    private var previewConfirmed = false

    // OSS
    private lateinit var oss: OSS
    /**
     * Passed through unchanged into the result intent.
     */
    private var goodsid = ""
    /**
     * URL of the reference image downloaded into referenceImage; empty means no download.
     */
    var file1 = ""
    /**
     * Used both as the second decryption key for the OSS credentials and, parsed as an Int, to
     * pick the upload folder.
     */
    private var p_userid = ""
    /**
     * Hex ciphertexts of the OSS access key id and secret, decoded by initOss.
     */
    private var token1 = ""
    private var token2 = ""

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED; a null uri (picker dismissed) is ignored.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let { loadImageFromUri(it) }
        }

    /**
     * Picks the string for the app-wide language setting: 1 simplified Chinese, 2 traditional
     * Chinese, any other value English.
     */
    fun tr(zh: String, tw: String, en: String): String = when (MainActivity.p_Lang) {
        1 -> zh
        2 -> tw
        else -> en
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photograph)

        // Extras are read before initOss because it decrypts token1 and token2 with p_userid; a
        // missing extra becomes an empty string.
        p_userid = intent.getStringExtra("P_UserId") ?: ""
        goodsid = intent.getStringExtra("goodsid") ?: ""
        file1 = intent.getStringExtra("file1") ?: ""
        token1 = intent.getStringExtra("token1") ?: ""
        token2 = intent.getStringExtra("token2") ?: ""

        // 初始化 OSS
        initOss()

        previewView = findViewById(R.id.photodataPreview)
        photodataimg = findViewById(R.id.photodataimg)
        referenceImage = findViewById(R.id.referenceImage)
        referenceContainer = findViewById(R.id.referenceContainer)
        faceGuideView = findViewById(R.id.faceGuideView)

        faceGuideView.setGuideLabel(tr("请将面部对准轮廓", "請將面部對準輪廓", "Align your face within the outline"))

        // 9:16 竖版参考图区域（高度 = 宽度 * 1920/1080）
        val screenW = resources.displayMetrics.widthPixels
        // Worked example: a 1080 px wide screen gives refW = 205 (205.2 truncated) and refH = 205
        // * 1920 / 1080 = 364 (364.4 truncated).
        val refW = (screenW * 0.19).toInt()
        val refH = (refW * 1920.0 / 1080.0).toInt()
        referenceContainer.layoutParams.apply {
            width = refW
            height = refH
        }

        // 设置按钮文本
        findViewById<TextView>(R.id.btnBackText).text = tr("返回", "返回", "Back")
        findViewById<TextView>(R.id.btnCameraText).text = tr("摄像头", "攝像頭", "Camera")
        findViewById<TextView>(R.id.btnOpenImageText).text = tr("打开图片", "打開圖片", "Gallery")
        findViewById<TextView>(R.id.btnConfirmText).text = tr("确定", "確定", "Confirm")

        // 圆角裁剪
        referenceContainer.outlineProvider = ReferenceOutlineProvider()
        // Without clipToOutline the outline provider only affects shadows; this makes it clip the
        // reference image to the rounded rectangle.
        referenceContainer.clipToOutline = true

        // 加载参考图（在 IO 线程下载）
        if (file1.isNotEmpty()) {
            // Tied to the activity lifecycle, so the download coroutine is cancelled if the
            // activity is destroyed; a null bitmap leaves the reference area empty.
            lifecycleScope.launch {
                val bmp = withContext(Dispatchers.IO) { downloadImage(file1) }
                if (bmp != null) referenceImage.setImageBitmap(bmp)
            }
        }

        // 按钮事件
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnCamera).setOnClickListener { onCameraClick() }
        findViewById<View>(R.id.btnOpenImage).setOnClickListener { onOpenImageClick() }
        // Buttons stay disabled until the preview dialog is cancelled, the upload fails or the
        // activity finishes.
        findViewById<View>(R.id.btnConfirm).setOnClickListener {
            // 点确定后禁用所有按钮，防止重复点击
            setButtonsEnabled(false)

            if (showingStaticImage) {
                val bmp = capturedBitmap
                // Null when no gallery image was stored, for example after showStaticImage alone;
                // the click is then undone and nothing else happens.
                if (bmp == null) {
                    setButtonsEnabled(true)
                    return@setOnClickListener
                }
                showPreviewDialog(bmp)
                return@setOnClickListener
            }

            // Unbind Preview to stop feed
            previewUseCase?.let { cameraProvider?.unbind(it) }

            // Play shutter sound
            playShutterSound()

            // 相机拍照
            val cap = imageCapture ?: return@setOnClickListener setButtonsEnabled(true)
            // Reached only when imageCapture is non-null, since the elvis above re-enables the
            // buttons and returns otherwise; the result is delivered on the main thread, and the
            // preview stays unbound until onCameraClick rebinds it.
            cap.takePicture(
                ContextCompat.getMainExecutor(this),
                ImageCaptureCallback(this)
            )
        }

        // Back always finishes, like btnBack, with no result set, so the caller sees
        // RESULT_CANCELED unless uploadBitmap already set RESULT_OK.
        onBackPressedDispatcher.addCallback(this, BackPressCallback())

        startCamera()
    }

    /**
     * Rebuilds an open preview dialog for the new orientation, using the same sizing as
     * showPreviewDialog; rotation and options survive because buildPreviewLayout reads them from
     * the preview* fields.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        faceGuideView.invalidate()
        previewDialog?.let { dialog ->
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val isLandscape = wm.defaultDisplay.rotation.let { it == Surface.ROTATION_90 || it == Surface.ROTATION_270 }
            val screenSize = Point()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealSize(screenSize)
            // Worked example: a 1080x2400 portrait display gives 918x1680, and a 2400x1080
            // landscape display gives 2208x918.
            val w = (screenSize.x * if (isLandscape) 0.92 else 0.85).toInt()
            val h = (screenSize.y * if (isLandscape) 0.85 else 0.7).toInt()
            val newContent = buildPreviewLayout(isLandscape, w, h)
            dialog.setContentView(wrapPreviewLayout(newContent, w, h))
            dialog.window?.setLayout(w, h)
        }
    }

    // === 初始化 OSS ===

    private fun initOss() {
        // Sets the connection and socket timeouts to 15 seconds each for all OSS calls made
        // through this client.
        val conf = ClientConfiguration().apply {
            connectionTimeout = 15 * 1000
            socketTimeout = 15 * 1000
        }
        // Two decryption passes: first with the fixed key, then with the user id; a blank token
        // decrypts to an empty string at both steps.
        val akId = sDecrypt(sDecrypt(token1, "YOUR_TOKEN_KEY"), p_userid)
        val akSecret = sDecrypt(sDecrypt(token2, "YOUR_TOKEN_KEY"), p_userid)
        val credentialProvider = OSSPlainTextAKSKCredentialProvider(akId, akSecret)
        // Built once per activity; uploadBitmap's putObject uses it from a background thread.
        oss = OSSClient(this, "oss-cn-hangzhou.aliyuncs.com", credentialProvider, conf)
    }

    // === 相机启动 ===

    private fun startCamera() {
        // The listener runs on the main executor, so bindCamera and its view access happen on the
        // UI thread.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            cameraProvider = providerFuture.get()
            bindCamera()
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Recreates both use cases on each call and unbinds everything first, so a lens switch or a
     * rebind after a capture never stacks duplicate use cases.
     */
    private fun bindCamera() {
        val provider = cameraProvider ?: return
        provider.unbindAll()

        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        previewUseCase = preview

        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        try {
            // Bound to this activity's lifecycle, so CameraX opens and closes the camera with it;
            // failures such as a missing lens only show a toast.
            provider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    // === 按钮事件 ===

    private fun onCameraClick() {
        if (showingStaticImage) {
            showingStaticImage = false
            previewView.visibility = View.VISIBLE
            faceGuideView.visibility = View.VISIBLE
            photodataimg.visibility = View.GONE
            bindCamera() // 拍照时预览已解绑
        } else {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT)
                CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
            bindCamera()
        }
    }

    /**
     * Only switches the display; capturedBitmap is left unchanged, so Confirm on the static branch
     * still uses whatever was stored there.
     */
    fun showStaticImage(bitmap: Bitmap) {
        showingStaticImage = true
        previewView.visibility = View.GONE
        faceGuideView.visibility = View.GONE
        photodataimg.visibility = View.VISIBLE
        photodataimg.setImageBitmap(bitmap)
    }

    private fun onOpenImageClick() {
        pickImageLauncher.launch("image/*")
    }

    /**
     * Switches to the static view before decoding, so a failure leaves the camera hidden with an
     * empty image and a toast.
     */
    private fun loadImageFromUri(uri: Uri) {
        showingStaticImage = true
        previewView.visibility = View.GONE
        faceGuideView.visibility = View.GONE
        photodataimg.visibility = View.VISIBLE

        try {
            @Suppress("DEPRECATION")
            val bmp = android.provider.MediaStore.Images.Media.getBitmap(contentResolver, uri)
            capturedBitmap = bmp
            photodataimg.setImageBitmap(bmp)
            // Success returns early. If getBitmap throws, capturedBitmap keeps its previous value.
            if (bmp != null) return
        } catch (_: Exception) { }
        Toast.makeText(this, tr("无法打开图片", "無法打開圖片", "Cannot open the image"), Toast.LENGTH_SHORT).show()
    }

    // === 照片处理 ===

    fun processCapturedBytes(jpegBytes: ByteArray, mirror: Boolean): Bitmap {
        val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
            ?: return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        // 读 EXIF 旋转角度
        val exif = ExifInterface(ByteArrayInputStream(jpegBytes))
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )
        // Only plain 90, 180 and 270 rotations are handled; flipped, transposed or missing
        // orientations all count as 0.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

        val matrix = Matrix()
        // Rotation is added before the scale, so the mirror flips the already rotated image; for
        // example a 4000x3000 JPEG tagged ROTATE_90 comes out 3000x4000, then flipped left to
        // right.
        if (degrees != 0) matrix.postRotate(degrees.toFloat())
        // 需要时水平镜像
        if (mirror) matrix.postScale(-1f, 1f)
        // With no rotation and no mirror, the decoded bitmap is returned without a copy.
        return if (matrix.isIdentity) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    // 等比放大到 1080x1920（竖版）或 1920x1080（横版），居中裁剪
    private fun resizeToStandard(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        // 仅宽图使用横版尺寸，方图按竖版处理
        val dstW: Int
        val dstH: Int
        if (w > h) {
            dstW = 1920; dstH = 1080
        } else {
            dstW = 1080; dstH = 1920
        }

        // 计算放大比例
        val wRatio = dstW.toFloat() / w
        val hRatio = dstH.toFloat() / h
        // The larger ratio makes both sides cover the target. Example: 540x1080 gives ratios 2.0
        // and 1.78, so 2.0 scales it to 1080x2160, and the crop starts at y = (2160 - 1920) / 2 =
        // 120.
        val ratio = maxOf(wRatio, hRatio)

        // ceil and coerceAtLeast keep float rounding from leaving a side one pixel short of the
        // target, which would make the crop fall outside the bitmap.
        val scaledW = ceil(w * ratio).toInt().coerceAtLeast(dstW)
        val scaledH = ceil(h * ratio).toInt().coerceAtLeast(dstH)

        // 先等比缩放
        val scaled = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true)

        // 居中裁剪
        val x = (scaledW - dstW) / 2
        // Example in landscape: 960x480 gives ratios 2.0 and 2.25, so it scales to 2160x1080 and
        // is cropped from x = 120.
        val y = (scaledH - dstH) / 2
        return Bitmap.createBitmap(scaled, x, y, dstW, dstH)
    }

    // === 预览弹窗 ===

    fun showPreviewDialog(previewBitmap: Bitmap) {
        previewDialog?.dismiss()
        this.previewBitmap = previewBitmap
        previewExtraRotation = 0
        previewConfirmed = false
        previewSelectedBg = "office"
        previewMagazine = false
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val isLandscape = wm.defaultDisplay.rotation.let { it == Surface.ROTATION_90 || it == Surface.ROTATION_270 }
        val screenSize = Point()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealSize(screenSize)
        val dialogW = (screenSize.x * if (isLandscape) 0.92 else 0.85).toInt()
        val dialogH = (screenSize.y * if (isLandscape) 0.85 else 0.7).toInt()
        // A translucent, title-less theme, so only the rounded container from wrapPreviewLayout is
        // visible, over a 50% dim.
        val dlg = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dlg.setCancelable(false) // 外部不取消，只能关闭按钮或确定

        // Assigned before the views are built, because the upload and close buttons dismiss the
        // dialog through this field.
        previewDialog = dlg
        val content = buildPreviewLayout(isLandscape, dialogW, dialogH)
        // 圆角包装器：圆角背景 + 关闭按钮
        val rootContainer = wrapPreviewLayout(content, dialogW, dialogH)
        dlg.setContentView(rootContainer)
        dlg.window?.apply {
            setLayout(dialogW, dialogH)
            setGravity(android.view.Gravity.CENTER)
            setDimAmount(0.5f)
        }
        // A dismiss without previewConfirmed counts as a cancel and gives the buttons back; after
        // an upload they stay disabled until uploadBitmap decides.
        dlg.setOnDismissListener {
            if (!previewConfirmed) {
                // 取消时重置按钮
                setButtonsEnabled(true)
            }
            previewDialog = null
        }
        dlg.show()
    }

    /**
     * Builds new views from the preview* fields on every call, which lets onConfigurationChanged
     * rebuild the dialog without losing state; with no previewBitmap it returns an empty layout.
     */
    private fun buildPreviewLayout(isLandscape: Boolean, dialogW: Int, dialogH: Int): View {
        val src = previewBitmap ?: return android.widget.LinearLayout(this)

        val imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(src)
            // The rotation here is only visual; the pixels are rotated once, in the upload
            // handler.
            rotation = previewExtraRotation.toFloat()
            // 圆角边框：白色背景 + 灰色描边 + 圆角，所有角度统一
            val radius = (12 * resources.displayMetrics.density).toInt()
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke((3 * resources.displayMetrics.density).toInt(), Color.parseColor("#DDDDDD"))
                cornerRadius = radius.toFloat()
            }
            outlineProvider = PreviewImageOutlineProvider(radius)
            clipToOutline = true
        }

        val checkboxMagazine = CheckBox(this).apply {
            text = tr("加入时尚杂志效果", "加入時尚雜誌效果", "Magazine effect")
            isChecked = previewMagazine
            // Each checkbox writes its state back to a field, so a rebuilt dialog starts with the
            // same choices.
            setOnCheckedChangeListener { _, isChecked -> previewMagazine = isChecked }
        }
        val checkboxNewBg = CheckBox(this).apply {
            text = tr("选用新背景", "選用新背景", "New background")
            isChecked = previewUseNewBg
            setOnCheckedChangeListener { _, isChecked -> previewUseNewBg = isChecked }
        }

        val checkboxRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            checkboxMagazine.layoutParams = android.widget.LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            addView(checkboxMagazine)
            checkboxNewBg.layoutParams = android.widget.LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            addView(checkboxNewBg)
        }

        // 背景组：上排标签 + 下排单选按钮
        val bgLabel = TextView(this).apply {
            text = tr("选择背景", "選擇背景", "Background")
        }

        val bgOptions = listOf(
            BgOption(tr("办公室", "辦公室", "Office"), "office"),
            BgOption(tr("健身房", "健身房", "Gym"), "gym"),
            BgOption(tr("旅游", "旅遊", "Travel"), "travel")
        )
        val radioGroup = android.widget.RadioGroup(this).apply {
            orientation = android.widget.RadioGroup.HORIZONTAL
            bgOptions.forEachIndexed { index, opt ->
                val rb = android.widget.RadioButton(this@PhotographActivity).apply {
                    text = opt.label
                    // Ids 0, 1 and 2 let RadioGroup track the checked button and keep the choice
                    // exclusive.
                    id = index
                    isChecked = previewSelectedBg == opt.value
                    layoutParams = android.widget.RadioGroup.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                    )
                    // The listener also fires when a button is unchecked, so only the newly
                    // checked option writes previewSelectedBg.
                    setOnCheckedChangeListener { _, checked -> if (checked) previewSelectedBg = opt.value }
                }
                addView(rb)
            }
        }

        val btnRotate = Button(this).apply {
            text = tr("旋转90°", "旋轉90°", "Rotate 90°")
            setOnClickListener {
                // Cycles 0, 90, 180, 270 and back to 0.
                previewExtraRotation = (previewExtraRotation + 90) % 360
                imageView.rotation = previewExtraRotation.toFloat()
            }
        }

        val btnConfirm = Button(this).apply {
            text = tr("确定上传", "確定上傳", "Upload")
            setOnClickListener {
                previewConfirmed = true
                // A 90 or 270 rotation swaps the sides; for example 1080x1920 becomes 1920x1080,
                // which resizeToStandard then treats as landscape.
                val final = if (previewExtraRotation != 0) {
                    val matrix = Matrix().apply { postRotate(previewExtraRotation.toFloat()) }
                    Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
                } else {
                    src
                }
                // previewConfirmed is already true here, so the dismiss listener leaves the
                // buttons disabled.
                previewDialog?.dismiss()
                previewDialog = null
                uploadBitmap(final, checkboxMagazine.isChecked, previewSelectedBg, checkboxNewBg.isChecked)
            }
        }

        // Landscape puts the image beside the controls (weights 2:3, so about 40% of the width for
        // the image); portrait stacks the image above the controls.
        return if (isLandscape) {
            // 左右布局：左侧大图，右侧控件
            val root = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    dialogW, dialogH
                )
                setPadding(16, 16, 16, 16)
            }
            // 左侧大图
            imageView.layoutParams = android.widget.LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 2f
            ).apply { setMargins(0, 0, 12, 0) }
            root.addView(imageView)

            val scrollView = ScrollView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f)
                // isFillViewport stretches the panel to the scroll height, so CENTER_VERTICAL can
                // center short control lists.
                isFillViewport = true
            }

            val panel = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            checkboxRow.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(12, 0, 0, 12) }
            panel.addView(checkboxRow)

            bgLabel.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(24, 0, 0, 4) }
            panel.addView(bgLabel)

            radioGroup.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(24, 0, 0, 0) }
            panel.addView(radioGroup)

            // 旋转 & 确认按钮
            val btnRow = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(12, 24, 0, 0) }
                btnRotate.layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                ).apply { setMargins(0, 0, 8, 0) }
                addView(btnRotate)
                btnConfirm.layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
                addView(btnConfirm)
            }
            panel.addView(btnRow)

            scrollView.addView(panel)
            root.addView(scrollView)
            root
        } else {
            // 上下布局 - 用 ScrollView 包住控件区域
            val root = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(dialogW, dialogH)
                setPadding(24, 24, 24, 24)
            }

            // A zero height with weight 1 lets the image take whatever height the control area
            // below leaves free.
            imageView.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ).apply { setMargins(0, 0, 0, 16) }
            root.addView(imageView)

            val scrollView = ScrollView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                isFillViewport = true
            }

            val controlLayout = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            checkboxRow.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 8) }
            controlLayout.addView(checkboxRow)

            bgLabel.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(12, 0, 0, 4) }
            controlLayout.addView(bgLabel)

            radioGroup.layoutParams = android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(12, 0, 0, 0) }
            controlLayout.addView(radioGroup)

            val controlRow = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 12, 0, 0) }
                btnRotate.layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
                addView(btnRotate)
                btnConfirm.layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
                addView(btnConfirm)
            }
            controlLayout.addView(controlRow)

            scrollView.addView(controlLayout)
            root.addView(scrollView)
            root
        }
    }

    /** 包装预览布局：浅灰圆角背景 + 关闭按钮 */
    private fun wrapPreviewLayout(content: View, dialogW: Int, dialogH: Int): FrameLayout {
        val density = resources.displayMetrics.density
        val container = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(dialogW, dialogH)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#f0f0f0"))
                cornerRadius = (10 * density).toInt().toFloat()
            }
            elevation = 20 * density
            // clipToOutline uses the outline of the rounded GradientDrawable background, so the
            // content is clipped to the card's corners.
            clipToOutline = true
        }
        // 內容
        container.addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // 关闭按钮（右上角）
        val closeBtn = TextView(this).apply {
            text = "✕"
            textSize = 16f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.WHITE)
            val sz = (40 * density).toInt()
            // The button size scales with density, but the 8 px margins are raw pixels.
            layoutParams = FrameLayout.LayoutParams(sz, sz, android.view.Gravity.END or android.view.Gravity.TOP).apply {
                setMargins(0, 8, 8, 0)
            }
            setBackgroundColor(Color.parseColor("#66000000"))
            // Closing the dialog also finishes the activity, with no result set, instead of
            // returning to the camera.
            setOnClickListener {
                previewDialog?.dismiss()
                previewDialog = null
                finish()
            }
            // 圆角按钮
            outlineProvider = CloseButtonOutlineProvider(density)
            clipToOutline = true
        }
        container.addView(closeBtn)
        return container
    }

    /**
     * Enabled from the start, so it always handles back and finishes the activity.
     */
    private inner class BackPressCallback : androidx.activity.OnBackPressedCallback(true) {
        override fun handleOnBackPressed() { finish() }
    }

    // === 快门音 ===

    private fun playShutterSound() {
        // create returns null when the sound cannot be prepared, and then no sound plays; each
        // player releases itself when playback completes.
        val mp = android.media.MediaPlayer.create(this, R.raw.shutter)
        if (mp != null) {
            mp.setOnCompletionListener { it.release() }
            mp.start()
        }
    }

    /**
     * Toggles the four main-screen buttons together; views inside the preview dialog are
     * unaffected.
     */
    fun setButtonsEnabled(enabled: Boolean) {
        findViewById<View>(R.id.btnBack).isEnabled = enabled
        findViewById<View>(R.id.btnCamera).isEnabled = enabled
        findViewById<View>(R.id.btnOpenImage).isEnabled = enabled
        findViewById<View>(R.id.btnConfirm).isEnabled = enabled
    }

    // === 上传 ===

    fun uniqid(prefix: String = "", moreEntropy: Boolean = false): String {
        // String concatenation, not addition: prefix, then the current millis, then nanoTime
        // modulo 1,000,000.
        var id = prefix + System.currentTimeMillis() + System.nanoTime() % 1000000
        if (moreEntropy) {
            // Drops the leading "0." of the random double's string form and appends the remaining
            // characters after a dot.
            val rand = Math.random().toString().substring(2)
            id += ".$rand"
        }
        return id
    }

    @Throws(NoSuchAlgorithmException::class)
    fun md5(str: String): String {
        val m = java.security.MessageDigest.getInstance("MD5")
        val digest = m.digest(str.toByteArray(java.nio.charset.StandardCharsets.UTF_8))
        val sb = StringBuilder()
        for (b in digest) {
            val hex = Integer.toHexString(b.toInt() and 0xff)
            if (hex.length == 1) sb.append('0')
            sb.append(hex)
        }
        return sb.toString()
    }

    /**
     * The resize, JPEG encode and blocking putObject run on the IO dispatcher; result handling and
     * button changes go back to the main thread.
     */
    private fun uploadBitmap(resultBm: Bitmap, magazineEffect: Boolean = false, backgroundType: String = "office", useNewBg: Boolean = false) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // resizeToStandard → JPEG 92%
                val standardBm = resizeToStandard(resultBm)
                // The same cache file name is used for every upload, so each call overwrites the
                // previous temp JPEG.
                val cacheFile = File(cacheDir, "upload_temp.jpg")
                cacheFile.outputStream().use { out ->
                    standardBm.compress(Bitmap.CompressFormat.JPEG, 92, out)
                }

                // OSS 对象 key：uploads/{P_UserId%100}/{md5(uniqid($userid,true))}.jpg
                val userId = p_userid.toIntOrNull() ?: 0
                val md5 = md5(uniqid(userId.toString(), true))
                val objectKey = "uploads/${userId % 100}/$md5.jpg"

                val put = PutObjectRequest("velleria", objectKey, cacheFile.absolutePath)
                val putResult = oss.putObject(put)
                withContext(Dispatchers.Main) {
                    // 上传成功后把结果交回调用方
                    if (putResult.statusCode == 200) {
                        // The caller gets the md5 key, the goods id and the three preview options;
                        // the full object path is not returned.
                        setResult(RESULT_OK, Intent().apply {
                            putExtra("goodsid", goodsid)
                            putExtra("md5", md5)
                            putExtra("magazineEffect", magazineEffect)
                            putExtra("backgroundType", backgroundType)
                            putExtra("useNewBg", useNewBg)
                        })
                        finish()
                    } else {
                        setButtonsEnabled(true)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@PhotographActivity, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
                    setButtonsEnabled(true)
                }
            }
        }
    }

    // === 下载 HTTP 图片 ===

    fun downloadImage(imageUrl: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(imageUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.instanceFollowRedirects = true
            BitmapFactory.decodeStream(conn.inputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // Runs on both success and failure, after decodeStream has read the whole body.
            conn?.disconnect()
        }
    }

    // === 异或加解密 ===

    private fun sEncrypt(src: String, key: String): String {
        if (src.isBlank()) return ""
        val key = key.ifBlank { "Think Tom" }
        val seed = 10
        val keyLen = key.length
        var keyIndex = 0
        var previous = seed
        var hex = String.format("%02x", previous)
        for (ch in src) {
            // 每个字符与上一个输出值叠加后再异或密钥
            previous = (ch.code + previous) % 255
            keyIndex %= keyLen
            previous = key[keyIndex].code xor previous
            hex += String.format("%02x", previous)
            keyIndex++
        }
        return hex
    }

    /**
     * Reverses sEncrypt: the first hex pair is the seed; each later pair is XORed with the cycling
     * key, then the previous ciphertext byte is subtracted, adding 255 first if needed. Example:
     * "0a09" with key "B" gives 66 xor 9 = 75, and 75 - 10 = 65, which is "A". Odd-length or
     * non-hex input throws, and from initOss that escapes onCreate.
     */
    private fun sDecrypt(src: String, key: String): String {
        if (src.isBlank()) return ""
        val key = key.ifBlank { "Think Qxz" }
        var keyIndex = 0
        var pos = 2
        var previous = src.substring(0, 2).toInt(16)
        val keyLen = key.length
        val result = StringBuilder()
        while (pos < src.length) {
            keyIndex %= keyLen
            val current = src.substring(pos, pos + 2).toInt(16)
            var value = key[keyIndex].code xor current
            keyIndex++
            if (value <= previous) value += 255
            result.append((value - previous).toChar())
            pos += 2
            previous = current
        }
        return result.toString()
    }
}


/**
 * label is the localized text on the radio button; value is the code stored in previewSelectedBg
 * and returned as backgroundType.
 */
data class BgOption(val label: String, val value: String)

/**
 * Rounds the reference image container with a fixed 16 px radius that does not scale with density.
 */
class ReferenceOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, 16f)
    }
}

/**
 * Takes the same pixel radius as the image's GradientDrawable, so the clip matches the drawn
 * rounded border.
 */
class PreviewImageOutlineProvider(private val radius: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius.toFloat())
    }
}

/**
 * Its radius of 20dp is half the close button's 40dp size, which makes the clip a circle.
 */
class CloseButtonOutlineProvider(private val density: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, 20.0f * density)
    }
}
