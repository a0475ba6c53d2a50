package com.evdador.resistay.utils

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.evdador.resistay.MainActivity

/**
 * The launcher: opens the web shell, whose own splash image covers it until the first page loads.
 */
class SplastActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        // Finished at once, so this screen does not stay on the back stack under the web shell.
        finish()
    }
}
