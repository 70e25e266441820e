/*
 * Holds a star colour and whether a black hole is shown.
 */
package jalraren.jalraren.model

import androidx.compose.ui.graphics.Color

data class Projection(
    val starColor: Color,
    val showBlackHole: Boolean = false
)
