/*
 * Builds the app's chat screen in Jetpack Compose: an animated backdrop, a scrolling list of user
 * and assistant messages, and an input row whose trailing control follows the engine's readiness,
 * processing and error flows. Sending appends the user's message to a local state list at once,
 * then launches a coroutine that awaits engine.generate and appends the reply as an assistant
 * message. User messages render as gold-bordered bubbles on the right, and every other role goes
 * to AssistantMessageBubble. The backdrop draws two gradient glows and 120 stars whose positions
 * come from a seed kept while the composable stays composed.
 */
package jalraren.jalraren.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import jalraren.jalraren.ui.theme.cinzelFamily
import jalraren.jalraren.ui.theme.goldPrimary
import jalraren.jalraren.ui.theme.spaceMonoFamily
import jalraren.jalraren.util.JalrarenEngine

import kotlinx.coroutines.launch

import kotlin.random.Random

/**
 * Takes the engine as its only dependency. The message list and input text are local UI state,
 * while readiness, processing and error come from the engine's flows, so the input row recomposes
 * when any of them change.
 */
@Composable
fun ChatScreen(engine: JalrarenEngine) {
    // mutableStateListOf lets the LazyColumn recompose when a message is appended; this screen
    // only adds messages and never removes or edits them.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    var userInput by remember { mutableStateOf("") }
    
    // Collect state from the engine wrapper
    val isReady by engine.isReady.collectAsState()
    // While this is true the send button is replaced by a spinner, so no further prompt can be
    // sent from this screen until the engine clears it.
    val isProcessing by engine.isProcessing.collectAsState()
    // Shown only while isReady is false; once the engine is ready, a non-null error has no visible
    // effect here.
    val error by engine.error.collectAsState()
    
    // This scope is tied to this composable, so the coroutine launched for a reply is cancelled
    // when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Box stacks its children, so the background drawn first sits behind the content column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // --- BACKGROUND LAYERS ---
        NebulaBackground()

        // --- MAIN CONTENT ---
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(16.dp)
        ) {
            Text(
                text = "JALRAREN ORACLE",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 16.dp),
                color = goldPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = cinzelFamily
            )

            // weight(1f) gives the list all the height left after the title and input row, which
            // keeps the input row pinned to the bottom.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Role is matched against the exact string "user"; any other role, including
                // "assistant", renders as an assistant bubble.
                items(messages) { msg ->
                    if (msg.role == "user") {
                        // A full-width column with End alignment pushes the user bubble to the
                        // right edge.
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                            // The border is applied before the padding, so the gold outline sits
                            // on the outer edge, with the 4dp padding and the text's 8dp padding
                            // inside it.
                            Surface(
                                modifier = Modifier
                                    .border(1.dp, goldPrimary, RoundedCornerShape(8.dp))
                                    .padding(4.dp),
                                color = Color.Transparent
                            ) {
                                Text(
                                    text = msg.rawContent,
                                    modifier = Modifier.padding(8.dp),
                                    color = goldPrimary,
                                    fontFamily = spaceMonoFamily
                                )
                            }
                        }
                    } else {
                        AssistantMessageBubble(msg)
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the field take whatever row width the 8dp spacer and the
                // trailing control leave.
                TextField(
                    value = userInput,
                    onValueChange = { userInput = it },
                    modifier = Modifier.weight(1f),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = goldPrimary,
                        unfocusedTextColor = goldPrimary,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = goldPrimary
                    ),
                    placeholder = { Text("Consult the Oracle...", fontFamily = spaceMonoFamily) }
                )
                Spacer(Modifier.width(8.dp))
                // Three exclusive states choose the trailing control: not ready (error text or
                // initializing spinner), ready but processing (spinner), or ready and idle (send
                // button).
                if (!isReady) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        if (error != null) {
                            // widthIn caps the message at 200dp, so a long error wraps instead of
                            // pushing the text field out of the row.
                            Text(
                                text = "ERROR: $error",
                                color = Color.Red,
                                fontSize = 10.sp,
                                fontFamily = spaceMonoFamily,
                                modifier = Modifier.widthIn(max = 200.dp)
                            )
                        } else {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = goldPrimary)
                            Text(
                                text = "ORACLE INITIALIZING...",
                                color = goldPrimary,
                                fontSize = 8.sp,
                                fontFamily = spaceMonoFamily
                            )
                        }
                    }
                } else if (isProcessing) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = goldPrimary)
                } else {
                    // Blank or whitespace-only input is ignored and left in the field. Otherwise
                    // the user message appears immediately, and the reply is appended only when
                    // generate returns.
                    Button(
                        onClick = {
                            if (userInput.isNotBlank()) {
                                // The text is copied before userInput is cleared, so the coroutine
                                // sends what was typed even though the field empties at once.
                                val text = userInput
                                messages.add(ChatMessage("user", text))
                                userInput = ""
                                coroutineScope.launch {
                                    // Suspends inside the launched coroutine, so the UI keeps
                                    // responding while the reply is produced.
                                    val response = engine.generate(text)
                                    // The whole returned string becomes one assistant message;
                                    // AssistantMessageBubble then shows that message's
                                    // thinkingText and responseText.
                                    messages.add(ChatMessage("assistant", response))
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = goldPrimary)
                    ) {
                        Text("SEND", color = Color.Black, fontFamily = cinzelFamily)
                    }
                }
            }
        }
    }
}

/**
 * Draws the animated backdrop, where intensity scales how far the glows pulse. At the default 0,
 * the start and target are both 1, so pulse stays 1. At intensity 1 it moves from 1 to 1.4 and
 * back, taking 2000ms each way, and scales both glow alpha and radius. ChatScreen calls it with
 * the default.
 */
@Composable
fun NebulaBackground(intensity: Float = 0f) {
    val infiniteTransition = rememberInfiniteTransition(label = "nebula")
    // RepeatMode.Reverse runs from 1 to the target and back again, and LinearEasing keeps the rate
    // constant.
    val pulse by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1f + (0.4f * intensity), // Subtle pulse based on intensity
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // No radius or center is passed, so drawCircle uses half the canvas's smaller side at
            // its centre, and the gradient shows only inside that circle. The gradient is centred
            // at 30% of the width and 20% of the height; on a 1000px-wide canvas with pulse 1, its
            // radius is 600px and its alpha 0.17.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0x2D501478).copy(alpha = 0.17f * pulse), Color.Transparent),
                    center = Offset(size.width * 0.3f, size.height * 0.2f),
                    radius = size.width * 0.6f * pulse
                )
            )
            // The second glow is centred at 80% of the width and 70% of the height, with a radius
            // of half the width; at pulse 1.4 its alpha would be 0.10 × 1.4 = 0.14.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0x1AB47814).copy(alpha = 0.10f * pulse), Color.Transparent),
                    center = Offset(size.width * 0.8f, size.height * 0.7f),
                    radius = size.width * 0.5f * pulse
                )
            )
        }

        // Fixed seed so the star field stays the same across redraws
        val seed = remember { Random.nextLong() }
        Canvas(modifier = Modifier.fillMaxSize()) {
            // A fresh Random built from the same seed replays the same sequence on every draw, so
            // the stars keep their relative spots. Positions are fractions of the canvas size, so
            // a resize stretches the field instead of reshuffling it.
            val r = Random(seed)
            for (i in 0 until 120) {
                val x = r.nextFloat() * size.width
                val y = r.nextFloat() * size.height
                // Radius ranges from 0.3 to 1.5 pixels; a draw of 0.5 gives 0.3 + 0.6 = 0.9.
                val s = 0.3f + r.nextFloat() * 1.2f
                // Alpha is each star's fourth random draw and falls between 0.1 and 0.7. The four
                // draws per star must keep this order, or every later star would change.
                drawCircle(
                    color = Color(
                        1f,
                        0.94f,
                        0.78f,
                        alpha = 0.1f + r.nextFloat() * 0.6f
                    ),
                    radius = s,
                    center = Offset(x, y)
                )
            }
        }
    }
}
/**
 * Renders one non-user message: an optional collapsible thinking section above response text that
 * is always shown.
 */
@Composable
fun AssistantMessageBubble(message: ChatMessage) {
    // This uses plain remember, so the flag lasts only while this list item stays composed and
    // starts collapsed whenever the item is composed again.
    var expanded by remember { mutableStateOf(false) }

    // The thinking header and body appear only when thinkingText is non-empty; an empty
    // responseText still produces an empty padded surface.
    Column(modifier = Modifier.fillMaxWidth()) {
        // 1. Thinking Section (Secondary, Collapsible)
        if (message.thinkingText.isNotEmpty()) {
            // Tapping anywhere on the row, arrow or label, toggles expanded.
            Row(
                modifier = Modifier
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (expanded) "▼" else "▶",
                    color = goldPrimary.copy(alpha = 0.5f),
                    fontSize = 10.sp,
                    fontFamily = spaceMonoFamily
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "The Eye considered...",
                    color = goldPrimary.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    fontFamily = spaceMonoFamily
                )
            }

            if (expanded) {
                // The thinking body has the lowest text alpha in the bubble, so it reads as
                // secondary to the response.
                Text(
                    text = message.thinkingText,
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .fillMaxWidth(),
                    color = goldPrimary.copy(alpha = 0.35f),
                    fontSize = 11.sp,
                    fontFamily = spaceMonoFamily
                )
            }
        }

        // 2. Visible Response (Primary, Monospace Terminal Style)
        Surface(
            modifier = Modifier.padding(4.dp),
            color = Color.Transparent
        ) {
            Text(
                text = message.responseText,
                modifier = Modifier.padding(8.dp),
                color = goldPrimary.copy(alpha = 0.6f),
                fontFamily = spaceMonoFamily
            )
        }
    }
}
