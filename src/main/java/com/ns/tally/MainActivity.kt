/*
 * Hosts the Compose UI and passes it a flag that is true only between onResume and onPause.
 */
package com.ns.tally

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ns.tally.ui.NsApp
import com.ns.tally.ui.theme.NsTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so each change recomposes the setContent block with the new value; it stays
     * false until the first onResume.
     */
    private val foreground: MutableState<Boolean> = mutableStateOf(false)

    override fun onResume() {
        super.onResume()
        foreground.value = true
    }

    override fun onPause() {
        foreground.value = false
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            NsTheme { NsApp(foregroundActive = foreground.value) }
        }
    }
}
