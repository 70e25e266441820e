package jalraren.jalraren

import androidx.test.ext.junit.runners.AndroidJUnit4
import jalraren.jalraren.util.LogSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class LogSystemTest {

    @Test
    fun keepsTheNewest100TimedEntriesMirroredToLogcatUntilCleared() {
        repeat(105) { LogSystem.i("Test", "entry $it") }
        LogSystem.w("Test", "warned")
        LogSystem.e("Test", "failed")
        LogSystem.d("Test", "traced")

        val logs = LogSystem.logs.value
        assertEquals(100, logs.size)
        assertEquals("entry 8", logs.first().message)
        assertEquals(listOf(LogSystem.LogLevel.WARN, LogSystem.LogLevel.ERROR, LogSystem.LogLevel.DEBUG), logs.takeLast(3).map { it.level })
        assertTrue(logs.all { it.timestamp.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })
        assertEquals("failed", ShadowLog.getLogsForTag("Test").first { it.type == android.util.Log.ERROR }.msg)

        LogSystem.clear()
        assertEquals(emptyList<LogSystem.LogEntry>(), LogSystem.logs.value)
    }
}
