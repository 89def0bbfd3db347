/*
 * Robolectric tests of PhotographActivity. They cover lens switching on shadowed cameras, capture
 * handling, the reference picture fetched over HTTPS from the shared OSS server, gallery picking,
 * the preview dialog, and uploads whose signature that server checks. Private fields and a private
 * method are reached by reflection, and background work is awaited with waitUntil.
 */
package com.velleria.sys

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.util.Size
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.nio.ByteBuffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder

class PhotographActivityTest : ScreenTest() {

    // --- camera ---

    private fun addCameras() {
        // Every size is registered for each of the listed format codes, so both cameras offer the
        // same output sizes.
        val sizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240), Size(176, 144))
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            for (format in 0x21..0x23) for (size in sizes) addOutputSize(format, size)
        }.build()
        // Camera ids 0 and 1 become a back and a front camera with identical characteristics, so
        // only LENS_FACING tells them apart.
        for ((id, facing) in listOf("0" to CameraMetadata.LENS_FACING_BACK, "1" to CameraMetadata.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            }
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
        }
    }

    /**
     * Reads a private PhotographActivity field by reflection and casts it unchecked to T. A wrong
     * name throws NoSuchFieldException.
     */
    private inline fun <reified T> PhotographActivity.field(name: String) =
        PhotographActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * This is null until imageCapture exists and is bound to a camera; after that it is the lens
     * of that camera.
     */
    private fun PhotographActivity.boundLens() = field<ImageCapture?>("imageCapture")?.camera?.cameraInfo?.lensFacing

    @Test
    fun cameraButtonBindsTheOtherLensEachTime() {
        addCameras()
        val screen = start().get()
        // Binding is asynchronous, so the test waits first. The front lens is expected initially,
        // and each click then alternates between back and front.
        waitUntil { screen.boundLens() != null }
        assertEquals(CameraSelector.LENS_FACING_FRONT, screen.boundLens())
        for (lens in listOf(CameraSelector.LENS_FACING_BACK, CameraSelector.LENS_FACING_FRONT)) {
            screen.click(R.id.btnCamera)
            assertEquals(lens, screen.boundLens())
        }
    }

    @Test
    fun confirmWithoutCameraShowsTheErrorAndEnablesTheButtons() {
        val screen = start().get()
        waitUntil { screen.field<ImageCapture?>("imageCapture") != null }
        ShadowToast.reset() // the failed binding's toast
        // No cameras were added here, so the capture cannot run and the confirm click must end in
        // an error toast with the buttons enabled again.
        screen.click(R.id.btnConfirm)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(screen.buttonsEnabled())
    }

    @Test
    fun capturedJpegIsTurnedByItsExifAndShownInThePreviewDialog() {
        addCameras()
        val screen = start().get()
        waitUntil { screen.boundLens() != null }
        // Confirming must unbind the preview use case, which is checked before any picture
        // arrives.
        screen.click(R.id.btnConfirm)
        val preview = screen.field<Preview>("previewUseCase")
        val provider = ProcessCameraProvider.getInstance(app).get()
        assertFalse(provider.isBound(preview))
        // Robolectric's camera delivers no picture: hand the callback one, as CameraX would
        val bytes = jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90).readBytes()
        var closed = false
        // A minimal ImageProxy in which only the first plane's buffer carries data. getImageInfo
        // throws, so the test fails if the callback reads it.
        ImageCaptureCallback(screen).onCaptureSuccess(object : ImageProxy {
            override fun close() { closed = true }
            override fun getCropRect() = Rect()
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = android.graphics.ImageFormat.JPEG
            override fun getHeight() = 20
            override fun getWidth() = 40
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override fun getRowStride() = 0
                override fun getPixelStride() = 0
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            })
            override fun getImageInfo() = throw UnsupportedOperationException()
            override fun getImage() = null
        })
        // The callback must close the frame it was handed.
        assertTrue(closed)
        assertEquals(listOf(20, 40), screen.capturedBitmap!!.let { listOf(it.width, it.height) })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.photodataimg).visibility)
        // After a capture, the still picture takes the place of both the live preview and the face
        // guide.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.photodataPreview).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.faceGuideView).visibility)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // back to the camera: the preview runs again
        ShadowDialog.getLatestDialog().dismiss()
        // Once the dialog is dismissed, the camera button binds a preview again. The use case is
        // read afresh from the field before the check.
        screen.click(R.id.btnCamera)
        assertTrue(provider.isBound(screen.field<Preview>("previewUseCase")))
    }

    // --- reference picture and gallery ---

    @Test
    fun referencePictureIsLoadedFromFile1AndNotAskedForWithoutIt() {
        // The picture is written where the OSS server will serve the file1 URL: under its folder,
        // with the host's first label as the bucket and the path as the key.
        jpeg(30, 50).copyTo(File(oss.folder, "velleria/refs/face.jpg"), overwrite = true)
        val reference = start("file1" to "https://velleria.${stubs.OssStandIn.HOST}/refs/face.jpg").get()
            .findViewById<ImageView>(R.id.referenceImage)
        waitUntil { reference.drawable != null }
        assertEquals(30, (reference.drawable as BitmapDrawable).bitmap.width)
        // This is the request count after the first screen. A second screen without file1 is given
        // time and an idle looper, and it must not add any request.
        val requests = oss.requests.get()
        start().get()
        Thread.sleep(300)
        idle()
        assertEquals(requests, oss.requests.get())
    }

    /**
     * Clicks the open-image button, checks that it asks for any image through ACTION_GET_CONTENT,
     * and answers with the file's URI as a picked result.
     */
    private fun pick(screen: PhotographActivity, file: File) {
        screen.click(R.id.btnOpenImage)
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.action to request.type)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun galleryPictureTakesThePreviewsPlaceUntilTheCameraButton() {
        val screen = start().get()
        pick(screen, jpeg(60, 100))
        val picture = screen.findViewById<ImageView>(R.id.photodataimg)
        assertEquals(60, (picture.drawable as BitmapDrawable).bitmap.width)
        // Returns the visibility of the preview, the face guide and the still picture, in that
        // order.
        val shown = { listOf(R.id.photodataPreview, R.id.faceGuideView, R.id.photodataimg).map { screen.findViewById<View>(it).visibility } }
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), shown())
        screen.click(R.id.btnCamera)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), shown())
    }

    // --- preview dialog ---

    @Test
    fun fileThatIsNoPictureLeavesNothingToConfirm() {
        val screen = start().get()
        // A .jpg that holds only text. Because setUp disallows invalid image data, decoding it
        // yields no bitmap.
        pick(screen, File.createTempFile("notes", ".jpg").apply { writeText("no picture") })
        assertNull(screen.capturedBitmap)
        screen.click(R.id.btnConfirm)
        // Nothing was captured, so confirming opens no dialog and leaves the buttons enabled.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(screen.buttonsEnabled())
    }

    @Test
    fun previewDialogRotatesFollowsTheScreenAndEnablesTheButtonsWhenDismissed() {
        val controller = start()
        val screen = controller.get()
        pick(screen, jpeg(60, 100))
        screen.click(R.id.btnConfirm)
        // The buttons stay disabled while the dialog is open.
        assertFalse(screen.buttonsEnabled())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The turn is applied to the dialog's image view, giving 90° after one press.
        dialog.window!!.decorView.find<Button>("Rotate 90°").performClick()
        assertEquals(90f, dialog.window!!.decorView.find<ImageView>().rotation)

        // Rotates the display and applies a landscape configuration change. The open dialog must
        // lay its content out horizontally and keep the 90° turn.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        controller.configurationChange(Configuration(screen.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        // Walks from the content view to its first child and then to that child's first child,
        // reaching the dialog's top LinearLayout.
        val content = (dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, content.orientation)
        assertEquals(90f, content.find<ImageView>().rotation)

        dialog.dismiss()
        // Idling runs the main-thread work posted by the dismissal before the buttons are checked.
        idle()
        assertTrue(screen.buttonsEnabled())
    }

    @Test
    fun closeButtonFinishesTheScreen() {
        val screen = start().get()
        pick(screen, jpeg(60, 100))
        screen.click(R.id.btnConfirm)
        // The ✕ text view must finish the whole screen, not only the dialog.
        ShadowDialog.getLatestDialog().window!!.decorView.find<TextView>("✕").performClick()
        assertTrue(screen.isFinishing)
    }

    // --- upload ---

    private fun token(value: String): String {
        // Calls the private sEncrypt twice: first on value with 142, then on that result with the
        // key string. The output has the form the screen receives as token1 and token2, and 142 is
        // also the P_UserId that upload passes.
        val screen = PhotographActivity()
        val encrypt = PhotographActivity::class.java.getDeclaredMethod("sEncrypt", String::class.java, String::class.java)
            .apply { isAccessible = true }
        return encrypt.invoke(screen, encrypt.invoke(screen, value, "142"), "YOUR_TOKEN_KEY") as String
    }

    /**
     * Runs one upload. The tokens carry KEY_ID and keySecret, a 60×100 gallery picture is
     * confirmed, three choices are made, an optional 90° turn is applied, and Upload is pressed.
     * It returns once the screen finishes or a toast appears.
     */
    private fun upload(keySecret: String = KEY_SECRET, rotate: Boolean = false): PhotographActivity {
        val screen = start("P_UserId" to "142", "goodsid" to "7", "token1" to token(KEY_ID), "token2" to token(keySecret)).get()
        waitUntil { screen.field<ImageCapture?>("imageCapture") != null }
        ShadowToast.reset() // the failed binding's toast: no camera here
        pick(screen, jpeg(60, 100))
        screen.click(R.id.btnConfirm)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // These three choices must come back in the result, as uploadedSize asserts.
        dialog.find<CheckBox>("Magazine effect").performClick()
        dialog.find<CheckBox>("New background").performClick()
        dialog.find<RadioButton>("Gym").performClick()
        if (rotate) dialog.find<Button>("Rotate 90°").performClick()
        dialog.find<Button>("Upload").performClick()
        waitUntil { screen.isFinishing || ShadowToast.getTextOfLatestToast() != null }
        return screen
    }

    /**
     * Checks the success result, then reads only the bounds of the JPEG stored at
     * folder/velleria/uploads/42/<md5>.jpg.
     */
    private fun uploadedSize(screen: PhotographActivity): List<Int> {
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent
        val md5 = result.getStringExtra("md5")
        assertEquals(listOf("7", true, "gym", true), listOf(result.getStringExtra("goodsid"),
            result.getBooleanExtra("magazineEffect", false), result.getStringExtra("backgroundType"), result.getBooleanExtra("useNewBg", false)))
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(oss.folder, "velleria/uploads/42/$md5.jpg").path, options)
        return listOf(options.outWidth, options.outHeight)
    }

    @Test
    fun uploadStoresAStandardJpegAndReturnsTheChoices() {
        // A 60×100 portrait picture is stored as 1080×1920.
        assertEquals(listOf(1080, 1920), uploadedSize(upload()))
    }

    @Test
    fun rotatedPortraitIsUploadedAsLandscape() {
        // One 90° turn makes the stored size 1920×1080.
        assertEquals(listOf(1920, 1080), uploadedSize(upload(rotate = true)))
    }

    @Test
    fun uploadRefusedByOssShowsTheErrorAndEnablesTheButtons() {
        // A token built from a different secret makes the server answer 403 SignatureDoesNotMatch.
        // That code must reach the toast, and the screen must stay open with its buttons enabled.
        val screen = upload(keySecret = "another-secret")
        assertFalse(screen.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SignatureDoesNotMatch"))
        assertTrue(screen.buttonsEnabled())
    }
}
