/*
 * Hosts the app's Compose UI and ties JalrarenEngine to this activity's lifetime. onCreate starts
 * engine initialization on an IO coroutine and builds the UI right away without waiting for it,
 * and onDestroy closes the engine.
 */
package jalraren.jalraren

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import jalraren.jalraren.ui.theme.JalrarenTheme
import jalraren.jalraren.util.JalrarenEngine
import jalraren.jalraren.util.LogSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Initialize the engine on a background thread so it doesn't block the UI.
        lifecycleScope.launch(Dispatchers.IO) {
            LogSystem.i("MainActivity", "Starting JalrarenEngine init")
            JalrarenEngine.initialize(this@MainActivity)
        }

        setContent {
            // darkTheme is fixed to true, so the system light or dark setting is not consulted
            // here.
            JalrarenTheme(darkTheme = true) {
                JalrarenRoot()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        JalrarenEngine.close()
    }

}
