package jalraren.jalraren

import androidx.compose.runtime.Composable
import jalraren.jalraren.ui.ChatScreen
import jalraren.jalraren.util.JalrarenEngine

@Composable
fun JalrarenRoot() {
    ChatScreen(JalrarenEngine)
}
