/*
 * Queries over memories: rows are upserted, read newest first by recency, session or embedding
 * presence, later given embedding, summary and category, and trimmed.
 */
package jalraren.jalraren.model

import androidx.room.Dao
import androidx.room.Query

@Dao
interface MemoryDao {

    @androidx.room.Upsert
    suspend fun insertAndGetId(entry: MemoryEntry): Long

    @Query("SELECT * FROM memories ORDER BY created_at DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 20): List<MemoryEntry>

    @Query("SELECT * FROM memories WHERE session_id = :sessionId ORDER BY created_at DESC")
    suspend fun getSession(sessionId: String): List<MemoryEntry>

    @Query("SELECT * FROM memories WHERE vector IS NOT NULL ORDER BY created_at DESC LIMIT :limit")
    suspend fun getVectorized(limit: Int = 100): List<MemoryEntry>

    @Query("UPDATE memories SET vector = :vector, summary = :summary, category = :category WHERE id = :id")
    suspend fun updateEmbedding(id: Int, vector: ByteArray, summary: String, category: String)

    @Query("SELECT COUNT(*) FROM memories")
    suspend fun count(): Int

    /**
     * With 520 rows the limit is 20, so the 20 earliest rows by created_at are deleted; with 300
     * rows MAX holds it at 0 and nothing is deleted.
     */
    @Query("DELETE FROM memories WHERE id IN (SELECT id FROM memories ORDER BY created_at ASC LIMIT MAX(0, (SELECT COUNT(*) FROM memories) - 500))")
    suspend fun pruneOldest()
}
