/*
 * Declares the native functions of libjalraren_llama, which is loaded when the object is first
 * used; a missing library throws UnsatisfiedLinkError at that point.
 */
package jalraren.jalraren.util

object JalrarenJNI {
    init {
        System.loadLibrary("jalraren_llama")
    }

    external fun loadModel(modelPath: String): Boolean
    external fun freeModel()
    external fun generate(prompt: String): String
    external fun loadEmbedModel(modelPath: String): Boolean
    external fun freeEmbedModel()
    external fun embed(text: String): FloatArray
}
