package jalraren.jalraren.ui

data class ChatMessage(
    val role: String,
    val rawContent: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Extracts content inside <think>...</think> tags.
     */
    val thinkingText: String
        get() {
            val startTag = "<think>"
            val endTag = "</think>"
            val start = rawContent.indexOf(startTag)
            val end = rawContent.indexOf(endTag)
            // Only the first of each tag counts; if either is missing or the closing tag comes
            // first, the result is empty.
            return if (start != -1 && end != -1 && end > start) {
                rawContent.substring(start + startTag.length, end).trim()
            } else ""
        }

    /**
     * Content after the closing </think> tag, or the whole content if there is none.
     */
    val responseText: String
        get() {
            val endTag  = "</think>"
            val end     = rawContent.indexOf(endTag)
            return when {
                // Keys on the closing tag alone, so an unclosed <think> block stays in the
                // returned text.
                end != -1  -> rawContent.substring(end + endTag.length).trim()
                else -> rawContent.trim()
            }
        }
}
