package dev.campus.hub

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before setContent, so HubApp draws behind the system bars.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            HubApp()
        }
    }
}
