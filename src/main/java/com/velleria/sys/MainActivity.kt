/*
 * Entry screen that sets no layout of its own. It derives the shared language code from the device
 * locale, asks for the camera permission, opens PhotographActivity with its own extras, then
 * finishes with that screen's result code and data.
 */
package com.velleria.sys

import android.Manifest
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    companion object {
        // 界面语言：1 简体中文，2 繁体中文，其他 English
        var p_Lang = 0
    }

    private val photographLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // 拍照页的结果原样交回调用方
            setResult(result.resultCode, result.data)
            finish()
        }

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // 无论是否授权，都进入拍照页
            photographLauncher.launch(Intent(this, PhotographActivity::class.java).putExtras(intent))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val locale = resources.configuration.locales[0]
        p_Lang = when {
            locale.language != "zh" -> 0
            // Traditional Chinese is chosen when the script is Hant or the country is TW, HK or
            // MO. Any other zh locale, such as zh-CN, gets 1.
            locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO") -> 2
            else -> 1
        }
        // This runs only on a fresh start, so a recreated activity does not ask again or open a
        // second photograph screen.
        if (savedInstanceState == null) cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
