/*
 * Draws two small Canvas icons: a gold triangle logo, and a star whose colours come from a
 * Projection, with a red ring added when that projection's showBlackHole is set.
 */
package jalraren.jalraren.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import jalraren.jalraren.model.Projection
import jalraren.jalraren.ui.theme.goldPrimary

@Composable
fun JalrarenTriangleLogo(modifier: Modifier = Modifier, iconSize: Dp = 36.dp) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(w / 2f, 0f)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        drawPath(path, goldPrimary)
        // The inset triangle runs from 30% down to 85% of the height and spans 20% to 80% of the
        // width, drawn at 15% alpha.
        val inner = Path().apply {
            moveTo(w / 2f, h * 0.3f)
            lineTo(w * 0.8f, h * 0.85f)
            lineTo(w * 0.2f, h * 0.85f)
            close()
        }
        drawPath(inner, goldPrimary.copy(alpha = 0.15f))
        // The dot keeps a fixed 4dp radius whatever iconSize is.
        drawCircle(goldPrimary, 4.dp.toPx(), center = center.copy(y = h * 0.65f))
    }
}

@Composable
fun StarIcon(proj: Projection, modifier: Modifier = Modifier, iconSize: Dp = 28.dp) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        // For the default 28dp icon this gives a 14dp halo, a 5.6dp core and a 7dp ring.
        val radius = w / 2f
        drawCircle(proj.starColor.copy(alpha = 0.2f), radius, center)
        drawCircle(proj.starColor, radius * 0.4f, center)
        if (proj.showBlackHole) {
            drawCircle(Color(0xFFDC3232), radius * 0.5f, center, style = Stroke(1.dp.toPx()))
        }
    }
}
