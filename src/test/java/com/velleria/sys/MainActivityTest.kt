/*
 * Robolectric tests of MainActivity. They check that it asks for the camera, opens
 * PhotographActivity with its extras whether or not permission is granted, sets the button
 * language from the device qualifiers, and hands back the result and finishes. They also check
 * that PhotographActivity's back button and back key each finish that screen.
 */
package com.velleria.sys

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : ScreenTest() {

    /**
     * These string extras are sent by startMain, and the first test expects each one unchanged on
     * the launched PhotographActivity intent, the empty file1 included.
     */
    private val extras = mapOf("P_UserId" to "42", "goodsid" to "7", "file1" to "", "token1" to "0a", "token2" to "0b")

    private fun startMain(): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        for ((name, value) in extras) intent.putExtra(name, value)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun opensPhotographScreenWithItsExtrasInTheDeviceLanguage() {
        // Each qualifier set is paired with the camera button text it should yield: zh-rCN gives
        // p_Lang 1, zh-rTW gives 2 through its country, and en gives 0.
        for ((qualifiers, camera) in listOf("zh-rCN" to "摄像头", "zh-rTW" to "攝像頭", "en" to "Camera")) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val main = startMain()
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
            // granted or denied, the screen opens
            val answer = if (qualifiers == "en") PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
            // Answering the recorded request runs cameraPermissionLauncher's callback, which
            // starts PhotographActivity. Only en answers with a denial, so that a refused
            // permission is covered as well.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            val started = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(PhotographActivity::class.java.name, started.component?.className)
            for ((name, value) in extras) assertEquals(value, started.getStringExtra(name))
            val screen = Robolectric.buildActivity(PhotographActivity::class.java, started).setup().get()
            assertEquals(camera, screen.findViewById<TextView>(R.id.btnCameraText).text)
        }
    }

    @Test
    fun handsOnThePhotographScreensResult() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = startMain()
        val started = shadowOf(main).nextStartedActivityForResult.intent
        // Delivers a result to photographLauncher. MainActivity must copy both the code and the
        // data onto its own result.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("md5", "abc"))
        assertEquals(Activity.RESULT_OK, shadowOf(main).resultCode)
        assertEquals("abc", shadowOf(main).resultIntent.getStringExtra("md5"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun backButtonAndBackKeyFinishThePhotographScreen() {
        // Two separate screens are needed because the first one finishes. The key needs both a
        // down and an up event before it counts as a back press.
        val byButton = start().get()
        byButton.click(R.id.btnBack)
        assertTrue(byButton.isFinishing)
        val byKey = start().get()
        byKey.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        byKey.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(byKey.isFinishing)
    }
}
