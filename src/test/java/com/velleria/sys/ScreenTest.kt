/*
 * Base class for the screen tests. Before each test it resets the language code and routes this
 * JVM's HTTPS through the shared OSS server, and after each test it shuts CameraX down. It also
 * starts PhotographActivity with string extras, drives the main looper while polling, writes JPEG
 * files carrying an EXIF orientation, and walks view trees. ShadowMedia makes MediaStore decode
 * real files.
 */
package com.velleria.sys

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.nio.file.Files

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

import stubs.OssStandIn

/** What the screen tests share: the OSS stand-in, a fresh CameraX for each test, pictures and waiting. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMedia::class])
abstract class ScreenTest {

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // p_Lang is static and MainActivity changes it, so it is reset here. Screens started
        // directly then show English, which lookups by text such as Upload rely on.
        MainActivity.p_Lang = 0
        oss.routeThisJvm()
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as Android: no bitmap from data that is no picture
    }

    @After
    fun shutDownCameraX() {
        // Blocks until CameraX has finished shutting down.
        ProcessCameraProvider.shutdown().get()
    }

    fun start(vararg extras: Pair<String, String>): ActivityController<PhotographActivity> {
        val intent = Intent(app, PhotographActivity::class.java)
        for ((name, value) in extras) intent.putExtra(name, value)
        // setup runs create, start, resume and visible, so the returned screen is ready for
        // clicks.
        return Robolectric.buildActivity(PhotographActivity::class.java, intent).setup()
    }

    /**
     * Polls for up to 20 s, idling the main looper and sleeping 20 ms between checks so that
     * background threads can post their results. Past the limit it throws IllegalStateException
     * with the message "timed out".
     */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun PhotographActivity.click(id: Int) = findViewById<View>(id).performClick()

    fun PhotographActivity.buttonsEnabled() =
        listOf(R.id.btnBack, R.id.btnCamera, R.id.btnOpenImage, R.id.btnConfirm).all { findViewById<View>(it).isEnabled }

    fun jpeg(width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
        val file = File.createTempFile("picture", ".jpg")
        // Writes a blank ARGB bitmap at quality 90, then adds the EXIF orientation tag to the
        // file, ORIENTATION_NORMAL by default.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        return file
    }

    /** The first view of type T in this tree whose text (if it has one) is [text]. */
    inline fun <reified T : View> View.find(text: String? = null): T = findAll(this).filterIsInstance<T>()
        .first { text == null || (it as android.widget.TextView).text == text }

    /**
     * Walks the tree depth first: the view itself, then each child's subtree in order. find
     * therefore returns the first match in that order.
     */
    fun findAll(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()

    companion object {
        const val KEY_ID = "test-key-id"
        const val KEY_SECRET = "test-key-secret"
        // Lazy and kept in the companion, so one server and one temporary folder serve every test
        // in the JVM. Its key pair is the one that upload signs with unless another secret is
        // given.
        val oss by lazy { OssStandIn(KEY_ID, KEY_SECRET, Files.createTempDirectory("oss").toFile()) }
    }
}

/** Robolectric answers MediaStore.Images.Media.getBitmap with a made-up picture; this runs Android's own code. */
@Implements(MediaStore.Images.Media::class)
class ShadowMedia {
    @ForType(MediaStore.Images.Media::class)
    interface Real {
        @Static @Direct
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap?
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri) = reflector(Real::class.java).getBitmap(resolver, uri)
    }
}
