package jalraren.jalraren

import androidx.test.ext.junit.runners.AndroidJUnit4
import jalraren.jalraren.util.LlamaContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LlamaContextTest {

    @Test
    fun streamsTheReplyTokenByTokenUntilUnloaded() {
        val llama = LlamaContext()
        val tokens = mutableListOf<String>()
        val callback = object : LlamaContext.TokenCallback {
            override fun onToken(token: String) { tokens += token }
        }
        assertTrue(llama.loadModel("stubs/Qwen3-4B-Q4_K_M.gguf"))
        llama.generateStreaming("Tell me of the stars", callback)
        assertTrue(tokens.size > 5)
        assertTrue(tokens.joinToString("").startsWith("<think>The seeker speaks of tell me of the stars."))

        llama.unloadModel()
        tokens.clear()
        llama.generateStreaming("Tell me of the stars", callback)
        assertEquals(emptyList<String>(), tokens)
    }
}
