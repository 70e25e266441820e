/*
 * One stored exchange in memories. An id of 0 lets Room assign the key on insert, createdAt is
 * stamped when the object is built, and summary, category and vector stay empty or null until
 * updateEmbedding fills them.
 */
package jalraren.jalraren.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Column names here must match the SQL in MemoryDao.
 */
@Entity(tableName = "memories")
data class MemoryEntry(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "role") val role: String,
    @ColumnInfo(name = "raw_text") val rawText: String,
    @ColumnInfo(name = "response_text") val responseText: String,
    @ColumnInfo(name = "thinking_text") val thinkingText: String,
    @ColumnInfo(name = "summary") val summary: String = "",
    @ColumnInfo(name = "category") val category: String = "",
    @ColumnInfo(name = "relevance_score") val relevanceScore: Float = 1.0f,
    @ColumnInfo(name = "vector") val vector: ByteArray? = null,
)
