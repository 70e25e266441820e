/*
 * Keeps the most recent log entries in memory as a StateFlow for observers and mirrors each entry
 * to Logcat at the matching level. The i, w, e and d functions are shorthands that pass a fixed
 * level to log.
 */
package jalraren.jalraren.util

import android.util.Log
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object LogSystem {

    data class LogEntry(
        val timestamp: String,
        val tag: String,
        val message: String,
        val level: LogLevel
    )

    enum class LogLevel { INFO, WARN, ERROR, DEBUG }

    private val _logs = MutableStateFlow<List<LogEntry>>(emptyList())
    val logs: StateFlow<List<LogEntry>> = _logs.asStateFlow()

    /**
     * Time only, with no date, so entries from different days cannot be ordered by this text
     * alone.
     */
    private val formatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    /**
     * update may rerun its lambda when calls race. Building a fresh copy each time leaves the
     * published list unmodified, and concurrent calls do not lose entries.
     */
    fun log(tag: String, message: String, level: LogLevel = LogLevel.INFO) {
        val entry = LogEntry(
            timestamp = LocalTime.now().format(formatter),
            tag = tag,
            message = message,
            level = level
        )

        // Update StateFlow
        _logs.update { logs ->
            val currentList = logs.toMutableList()
            // Each call adds exactly one entry and drops at most the oldest one, so the list never
            // exceeds 100: adding the 101st entry evicts the first.
            currentList.add(entry)
            // Keep only the last 100 logs to avoid memory issues
            if (currentList.size > 100) currentList.removeAt(0)
            currentList
        }

        // Update Logcat
        when (level) {
            LogLevel.INFO -> Log.i(tag, message)
            LogLevel.WARN -> Log.w(tag, message)
            LogLevel.ERROR -> Log.e(tag, message)
            LogLevel.DEBUG -> Log.d(tag, message)
        }
    }

    fun i(tag: String, msg: String) = log(tag, msg, LogLevel.INFO)
    fun w(tag: String, msg: String) = log(tag, msg, LogLevel.WARN)
    fun e(tag: String, msg: String) = log(tag, msg, LogLevel.ERROR)
    fun d(tag: String, msg: String) = log(tag, msg, LogLevel.DEBUG)

    fun clear() {
        // Only the in-memory list is emptied; Logcat output is unaffected.
        _logs.value = emptyList()
    }
}
