/*
 * Enables edge-to-edge drawing, then sets AppRoot as the activity's Compose content.
 */
package nl.dorsario.fundmanager

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * Single-activity entry for the Compose UI.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window already draws behind the system bars when the
        // content is first laid out.
        enableEdgeToEdge()
        setContent {
            AppRoot()
        }
    }
}
