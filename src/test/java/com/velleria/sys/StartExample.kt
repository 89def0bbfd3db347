package com.velleria.sys

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.OssStandIn

/**
 * The start: Android is the host that loads this app; here Robolectric is. This does the host's part and no more:
 * starts the OSS stand-in (key pair and folder from -Doss.keyId, -Doss.keySecret, -Doss.folder), grants the camera
 * permission, starts MainActivity with the extras given as -D properties, follows it into PhotographActivity and
 * prints what that screen shows. README.md gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        OssStandIn(System.getProperty("oss.keyId", ""), System.getProperty("oss.keySecret", ""),
            File(System.getProperty("oss.folder", "stubs/oss"))).routeThisJvm()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, MainActivity::class.java)
        for (name in listOf("P_UserId", "goodsid", "file1", "token1", "token2")) {
            System.getProperty(name)?.let { intent.putExtra(name, it) }
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(PhotographActivity::class.java, started).setup().get()
        val reference = screen.findViewById<ImageView>(R.id.referenceImage)
        val end = System.currentTimeMillis() + 10_000
        while (screen.file1.isNotEmpty() && reference.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        for (id in listOf(R.id.btnBackText, R.id.btnCameraText, R.id.btnOpenImageText, R.id.btnConfirmText)) {
            println("button: " + screen.findViewById<TextView>(id).text)
        }
        println("face guide: " + screen.findViewById<FaceGuideView>(R.id.faceGuideView).label)
        println("reference picture set: " + (reference.drawable != null))
    }
}
