package jalraren.jalraren.util

import android.util.Log

/**
 * Native bridge to the llama-jni library.
 */
class LlamaContext {

    companion object {
        /**
         * A load failure is only logged. The class still constructs, but each external call then
         * throws UnsatisfiedLinkError.
         */
        init {
            try {
                System.loadLibrary("llama-jni")
            } catch (e: UnsatisfiedLinkError) {
                Log.e("LlamaContext", "Failed to load llama-jni library", e)
            }
        }
    }

    /**
     * Load a GGUF model file. 
     */
    external fun loadModel(modelPath: String): Boolean

    /**
     * Unload the model and clean up native resources.
     */
    external fun unloadModel()

    /**
     * Generate a response for the given prompt, passing generated tokens to the callback.
     */
    external fun generateStreaming(prompt: String, callback: TokenCallback)

    /**
     * Native code calls onToken once for each generated piece of text.
     */
    interface TokenCallback {
        fun onToken(token: String)
    }
}
