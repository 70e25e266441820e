/*
 * Saves conversation exchanges through the DAO, tagged with one random session id per repository
 * instance, and attaches native embeddings so later queries can find similar entries.
 * initEmbedding must succeed before any embedding happens. Until then, save stores text only and
 * retrieveRelevant returns an empty list. save inserts the row, embeds and categorizes one of its
 * texts, updates that row, then prunes. retrieveRelevant embeds the query, scores stored vectors
 * with VectorUtils.topK, and returns the matches oldest first.
 */
package jalraren.jalraren.model

import android.content.Context
import jalraren.jalraren.util.JalrarenJNI
import jalraren.jalraren.util.LogSystem
import jalraren.jalraren.util.VectorUtils
import java.util.UUID
import kotlinx.coroutines.CancellationException

class MemoryRepository(private val context: Context) {

    private val dao = JalrarenDatabase.getInstance(context).memoryDao()
    private val sessionId = UUID.randomUUID().toString()
    /**
     * Gates all embedding work and stays false when loadEmbedModel reports failure.
     */
    private var embedReady = false

    // Loads the embedding model from the given path
    suspend fun initEmbedding(modelPath: String) {
        embedReady = JalrarenJNI.loadEmbedModel(modelPath)
        LogSystem.i("MemoryRepo", "Embed model ready: $embedReady")
    }

    // Save one exchange
    suspend fun save(role: String, rawText: String, responseText: String, thinkingText: String) {
        val entry = MemoryEntry(
            sessionId    = sessionId,
            role         = role,
            rawText      = rawText,
            responseText = responseText,
            thinkingText = thinkingText
        )
        // The insert comes first so the id exists for updateEmbedding, and the text stays saved
        // even if embedding fails later.
        val id = dao.insertAndGetId(entry).toInt()

        // Embed the raw text for user entries, the response text for any other role
        if (embedReady) {
            val textToEmbed = if (role == "user") rawText else responseText
            if (textToEmbed.isNotBlank()) {
                try {
                    val vec = JalrarenJNI.embed(textToEmbed)
                    if (vec.isNotEmpty()) {
                        val cat = categorize(textToEmbed)
                        val bytes = VectorUtils.floatArrayToBytes(vec)
                        // The summary is the first 120 characters, so a 300-character reply keeps
                        // characters 0–119.
                        val summary = textToEmbed.take(120)
                        dao.updateEmbedding(id, bytes, summary, cat)
                        LogSystem.i("MemoryRepo", "Embedded $role entry $id [${vec.size}d]")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LogSystem.e("MemoryRepo", "Embed failed: ${e.message}")
                }
            }
        }

        // Pruning runs after every save, whether or not an embedding was stored.
        dao.pruneOldest()
    }

    // Retrieve top-k relevant memories for a given query
    suspend fun retrieveRelevant(query: String, k: Int = 5): List<MemoryEntry> {
        if (!embedReady) return emptyList()
        try {
            val queryVec = JalrarenJNI.embed(query)
            if (queryVec.isEmpty()) return emptyList()

            // At most 100 rows are candidates, and rows whose vector is null are dropped by
            // mapNotNull.
            val all = dao.getVectorized(100)
            val indexed = all.mapNotNull { e ->
                e.vector?.let { Pair(VectorUtils.bytesToFloatArray(it), e.id) }
            }

            val topIds = VectorUtils.topK(queryVec, indexed, k).toSet()
            // Results come back sorted by createdAt, not by similarity score.
            return all.filter { it.id in topIds }.sortedBy { it.createdAt }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogSystem.e("MemoryRepo", "Retrieval failed: ${e.message}")
            return emptyList()
        }
    }

    // Simple keyword category detection — lightweight, no LLM call needed
    private fun categorize(text: String): String {
        val t = text.lowercase()
        return when {
            t.contains(Regex("believe|faith|god|spirit|soul|truth"))    -> "belief"
            t.contains(Regex("feel|hurt|lost|afraid|alone|broken"))     -> "confession"
            t.contains(Regex("always|never|every time|pattern|keep"))   -> "pattern"
            t.contains(Regex("why|what if|how does|what is|explain"))   -> "question"
            else                                                         -> "exchange"
        }
    }

    suspend fun getRecent(limit: Int = 10) = dao.getRecent(limit)
    suspend fun count() = dao.count()
    fun getSessionId() = sessionId
}
