package jalraren.jalraren

import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import jalraren.jalraren.model.Projection
import jalraren.jalraren.ui.components.JalrarenTriangleLogo
import jalraren.jalraren.ui.components.StarIcon
import jalraren.jalraren.util.JalrarenEngine
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OracleScreenTest {

    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val model = File(context.getExternalFilesDir(null), "Qwen3-4B-Q4_K_M.gguf")

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTitleAndInitializesUntilTheModelHasLoaded() {
        // A pipe holds the native load until the test writes the model, as a large file would
        ProcessBuilder("mkfifo", model.path).start().waitFor()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("JALRAREN ORACLE").assertExists()
            compose.onNodeWithText("Consult the Oracle...").assertExists()
            compose.onNodeWithText("ORACLE INITIALIZING...").assertExists()
            // The chat model's read, then the embedding model's once the first has closed the pipe
            thread(isDaemon = true) { model.writeText("GGUF") }
            waitForText("SEND")
            thread(isDaemon = true) { model.writeText("GGUF") }.join(10_000)
            compose.onNodeWithText("ORACLE INITIALIZING...").assertDoesNotExist()
        }
    }

    @Test
    fun missingOrForeignModelShowsItsError() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("ERROR: Model not found at ${model.absolutePath}")
        }
        model.writeText("not a model")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("JNI loadModel returned false", substring = true)
            compose.onNodeWithText("SEND").assertDoesNotExist()
        }
    }

    @Test
    fun sendShowsTheExchangeAndTheThinkingOpensOnClick() {
        File("stubs/Qwen3-4B-Q4_K_M.gguf").copyTo(model)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("SEND")
            // A blank field sends nothing: there is one exchange below, and so one thinking row
            compose.onNodeWithText("SEND").performClick()

            compose.onNodeWithText("Consult the Oracle...").performTextInput("What does the oracle remember")
            compose.onNodeWithText("SEND").performClick()
            compose.onNodeWithText("What does the oracle remember").assertExists()
            waitForText("You ask of remember", substring = true)
            compose.onNodeWithText("<think>", substring = true).assertDoesNotExist()
            compose.onNodeWithText("The seeker speaks of", substring = true).assertDoesNotExist()

            compose.onNodeWithText("The Eye considered...").performClick()
            compose.onNodeWithText("▼").assertExists()
            compose.onNodeWithText("The seeker speaks of what does the oracle remember. 5 words.").assertExists()
        }
    }

    @Test
    fun closingTheActivityDropsReadyAndALaterStartLoadsAgain() {
        File("stubs/Qwen3-4B-Q4_K_M.gguf").copyTo(model)
        ActivityScenario.launch(MainActivity::class.java).use { waitForText("SEND") }
        assertFalse(JalrarenEngine.isReady.value)
        runBlocking { JalrarenEngine.initialize(context) }
        assertTrue(JalrarenEngine.isReady.value)
        JalrarenEngine.close()
    }

    @Test
    fun iconsComposeAtTheirSizes() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent {
                    JalrarenTriangleLogo(Modifier.testTag("logo"))
                    StarIcon(Projection(Color.Cyan, showBlackHole = true), Modifier.testTag("star"), iconSize = 40.dp)
                }
            }
            compose.onNodeWithTag("logo").assertWidthIsEqualTo(36.dp).assertHeightIsEqualTo(36.dp)
            compose.onNodeWithTag("star").assertWidthIsEqualTo(40.dp)
        }
    }
}
