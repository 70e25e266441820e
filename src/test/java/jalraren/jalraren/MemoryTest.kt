package jalraren.jalraren

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import jalraren.jalraren.model.JalrarenDatabase
import jalraren.jalraren.model.MemoryEntry
import jalraren.jalraren.model.MemoryRepository
import jalraren.jalraren.util.JalrarenEngine
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MemoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val model = File(context.getExternalFilesDir(null), "Qwen3-4B-Q4_K_M.gguf")
    private val dao get() = JalrarenDatabase.getInstance(context).memoryDao()

    // The database is a process-wide singleton: each test opens it anew in its own files
    @Before
    fun forgetDatabase() {
        JalrarenDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        File("stubs/Qwen3-4B-Q4_K_M.gguf").copyTo(model)
    }

    @Test
    fun eachExchangeIsSavedAsAUserAndAnAssistantRowOfOneSession() = runBlocking {
        assertEquals("ORACLE_SILENT: Not initialized", JalrarenEngine.generate("hello"))
        JalrarenEngine.initialize(context)
        val reply = JalrarenEngine.generate("I feel lost in the dark")
        JalrarenEngine.close()

        val (user, assistant) = dao.getRecent().sortedBy { it.id }
        assertEquals(listOf("user", "assistant"), listOf(user.role, assistant.role))
        assertEquals(user.sessionId, assistant.sessionId)
        assertEquals(2, dao.getSession(user.sessionId).size)
        assertEquals("I feel lost in the dark", user.rawText)
        assertEquals("confession", user.category)
        assertEquals(reply, assistant.rawText)
        assertEquals(reply.substringAfter("</think>").trim(), assistant.responseText)
        assertEquals(reply.substringAfter("<think>").substringBefore("</think>").trim(), assistant.thinkingText)
        assertEquals(assistant.responseText.take(120), assistant.summary)
        assertNotNull(user.vector)
        assertNotNull(assistant.vector)
    }

    @Test
    fun retrieveRelevantRanksBySharedWordsAndReturnsOldestFirst() = runBlocking {
        val repository = MemoryRepository(context)
        repository.save("user", "the river runs to the sea", "", "")
        assertEquals(emptyList<MemoryEntry>(), repository.retrieveRelevant("river sea", 1))

        repository.initEmbedding(model.path)
        for (text in listOf("the river runs to the sea again", "a crown of gold", "the sea remembers the river", "I keep dreaming of doors")) {
            repository.save("user", text, "", "")
        }
        // The first row, saved before the embedding model, has no vector and is left out. The
        // closest match comes second: results keep the order they were saved in
        val found = repository.retrieveRelevant("the sea remembers the river", 2)
        assertEquals(listOf("the river runs to the sea again", "the sea remembers the river"), found.map { it.rawText })
    }

    @Test
    fun onlyTheNewest500RowsAreKept() = runBlocking {
        val repository = MemoryRepository(context)
        repeat(500) { dao.insertAndGetId(MemoryEntry(createdAt = it.toLong(), sessionId = "old", role = "user", rawText = "$it", responseText = "", thinkingText = "")) }
        repository.save("user", "newest", "", "")
        assertEquals(500, repository.count())
        assertEquals("1", dao.getSession("old").last().rawText)
        assertEquals("newest", repository.getRecent(1).single().rawText)
    }

    @Test
    fun aVersion1DatabaseOpensAsVersion2WithItsRows() = runBlocking {
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("jalraren_memory.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE memories (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, created_at INTEGER NOT NULL, session_id TEXT NOT NULL, role TEXT NOT NULL, raw_text TEXT NOT NULL, response_text TEXT NOT NULL, thinking_text TEXT NOT NULL, summary TEXT NOT NULL, category TEXT NOT NULL, relevance_score REAL NOT NULL)")
            it.execSQL("INSERT INTO memories VALUES (7, 1, 's', 'user', 'kept', '', '', '', '', 1.0)")
            it.version = 1
        }
        val kept = dao.getSession("s").single()
        assertEquals("kept", kept.rawText)
        assertNull(kept.vector)
        dao.updateEmbedding(7, byteArrayOf(1, 2), "kept", "exchange")
        assertTrue(dao.getVectorized().single().vector!!.contentEquals(byteArrayOf(1, 2)))
    }
}
