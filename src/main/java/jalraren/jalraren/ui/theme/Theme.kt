package jalraren.jalraren.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import jalraren.jalraren.R

val goldPrimary = Color(0xFFD4AF37)

val cinzelFamily = FontFamily(Font(R.font.cinzel))
val spaceMonoFamily = FontFamily(Font(R.font.space_mono))

@Composable
fun JalrarenTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) {
            darkColorScheme(primary = goldPrimary, onPrimary = Color.Black, background = Color.Black)
        } else {
            lightColorScheme(primary = goldPrimary)
        },
        content = content
    )
}
