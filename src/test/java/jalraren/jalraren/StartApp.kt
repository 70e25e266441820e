package jalraren.jalraren

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import jalraren.jalraren.util.JalrarenEngine
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start here, where Robolectric is its host: puts the model (-Dmodel, the stand-in of
 * stubs/ unless given, none when empty) where the app looks, starts MainActivity, types and sends
 * each of -Dmessages (split at |), waits for each reply and prints the texts the screen shows.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {

    @get:Rule val compose = createEmptyComposeRule()

    private fun texts(node: SemanticsNode = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }) +
            node.children.flatMap { texts(it) }

    @Test
    fun start() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val model = System.getProperty("model", "stubs/Qwen3-4B-Q4_K_M.gguf")
        if (model.isNotEmpty()) File(model).copyTo(File(context.getExternalFilesDir(null), "Qwen3-4B-Q4_K_M.gguf"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(60_000) { JalrarenEngine.isReady.value || JalrarenEngine.error.value != null }
            for (message in System.getProperty("messages", "").split("|").filter { it.isNotBlank() }) {
                val shown = texts().size
                compose.onNode(hasSetTextAction()).performTextInput(message)
                compose.onNodeWithText("SEND").performClick()
                // The user's bubble and the reply's
                compose.waitUntil(60_000) { texts().size >= shown + 2 && "SEND" in texts() }
            }
            println("\n--- Jalraren screen ---\n" + texts().joinToString("\n") + "\n---")
        }
    }
}
