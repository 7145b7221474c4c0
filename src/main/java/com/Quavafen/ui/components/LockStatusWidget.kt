/*
 * Shows a lock icon whose shackle swings open or shut in an animation, with a line of text under
 * it saying the lock is open or how long ago it was last opened. LockStatusWidget keeps that text
 * in remembered state, and a LaunchedEffect rewrites it once per second from the wall clock while
 * the lock is shut. AnimatedLockIcon draws the icon on a Canvas, placing every shape as a fraction
 * of the canvas width and height.
 */
package com.Quavafen.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * A lastUnlockedAtMs of 0 shows a dash instead of an elapsed time.
 */
@Composable
fun LockStatusWidget(
    isLocked: Boolean,
    lastUnlockedAtMs: Long,
    modifier: Modifier = Modifier
) {
    var timerText by remember { mutableStateOf("") }

    // Keyed on both inputs, so any change cancels the running loop and restarts the effect with
    // the new values; otherwise the loop ends only when the widget leaves composition.
    LaunchedEffect(isLocked, lastUnlockedAtMs) {
        if (!isLocked) {
            timerText = "Unlocked"
        } else if (lastUnlockedAtMs == 0L) {
            timerText = "—"
        } else {
            while (true) {
                // A timestamp in the future gives a negative difference, which is clamped to 0.
                // Seconds are floored, so 125,000 ms becomes 125.
                val elapsed = ((System.currentTimeMillis() - lastUnlockedAtMs) / 1000).coerceAtLeast(0L)
                // Each unit is floored: 125 s shows "2m ago", 7,200 s shows "2h ago" and 90,000 s
                // shows "1d ago".
                timerText = when {
                    elapsed < 60 -> "${elapsed}s ago"
                    elapsed < 3600 -> "${elapsed / 60}m ago"
                    elapsed < 86400 -> "${elapsed / 3600}h ago"
                    else -> "${elapsed / 86400}d ago"
                }
                // The suspending delay is where cancellation stops the loop, and the text
                // refreshes about every second even when the shown value is unchanged.
                delay(1000)
            }
        }
    }

    Column(
        modifier = modifier
            .padding(horizontal = 0.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AnimatedLockIcon(isLocked = isLocked, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(8.dp))
        // The prefix is added only while locked with a positive timestamp; otherwise the bare text
        // shows, such as "Unlocked" or the dash.
        Text(
            text = if (isLocked && lastUnlockedAtMs > 0)
                "Last Unlocked $timerText"
            else
                timerText,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
        )
    }
}

@Composable
private fun AnimatedLockIcon(
    isLocked: Boolean,
    modifier: Modifier = Modifier
) {
    // If isLocked flips again mid-animation, the angle turns back from where it currently is
    // rather than jumping.
    val transition = updateTransition(isLocked, label = "lock")

    // Shackle opens (rotates around hinge on the left) when unlocking
    val shackleAngle by transition.animateFloat(
        transitionSpec = { tween(400, easing = FastOutSlowInEasing) },
        label = "shackle"
    ) { locked ->
        if (locked) 0f else -52f
    }

    // The theme color is read here because the Canvas draw block is not composable.
    val color = MaterialTheme.colorScheme.onSurface

    Canvas(modifier = modifier) {
        // X positions scale with s and Y positions with h, so a non-square canvas stretches the
        // icon, while the stroke width follows only the width.
        val s = size.width
        val h = size.height
        val strokeW = s * 0.09f

        // Lock body
        drawRoundRect(
            color = color,
            topLeft = Offset(s * 0.12f, h * 0.43f),
            size = Size(s * 0.76f, h * 0.51f),
            cornerRadius = CornerRadius(s * 0.1f),
            style = Stroke(width = strokeW, cap = StrokeCap.Round)
        )

        // Keyhole dot
        drawCircle(
            color = color,
            radius = s * 0.075f,
            center = Offset(s / 2f, h * 0.67f)
        )

        // Animated shackle — pivot is the left end of the arc (hinge point)
        withTransform({
            // Positive degrees turn clockwise on screen, so the -52 used when unlocked turns the
            // arc counterclockwise about this point and lifts its right side.
            rotate(
                degrees = shackleAngle,
                pivot = Offset(s * 0.30f, h * 0.43f)
            )
        }) {
            // Start 180 with sweep 180 draws the upper half of an oval spanning 0.21 to 0.79 of
            // the width, centred over the body, which spans 0.12 to 0.88.
            drawArc(
                color = color,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(s * 0.21f, h * 0.06f),
                size = Size(s * 0.58f, h * 0.39f),
                style = Stroke(width = strokeW, cap = StrokeCap.Round)
            )
        }
    }
}
