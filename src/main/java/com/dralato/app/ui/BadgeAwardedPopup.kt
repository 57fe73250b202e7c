/*
 * Shows a dismissible achievement card that slides down from above while `visible` is true, pops
 * in the badge icon, sweeps a faint highlight across the card, and drains a progress bar over five
 * seconds before calling `onDismiss` itself. A `LaunchedEffect` keyed on the badge and the
 * visibility flag drives two `Animatable`s: a countdown whose completion triggers dismissal, and a
 * child coroutine for the icon spring. Text, icon and accent colour come from `badgePopupInfo` for
 * the given id. Tapping the card, tapping the close button and finishing the countdown all call
 * the same `onDismiss`, so the caller owns `visible` and is expected to set it false in response.
 */
package com.dralato.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralato.app.util.AchievementId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets how long the countdown bar takes to empty, and so how long the card stays up before it
 * dismisses itself; it is passed to `tween` in milliseconds via `toInt`.
 */
private const val POPUP_DISPLAY_MS = 5_000L

/**
 * The badge-awarded card. Slides in from above via [AnimatedVisibility], auto-dismisses
 * after 5 seconds or on tap, and shows a countdown bar and a spring-scale pop of the badge icon.
 */
@Composable
fun BadgeAwardedPopup(
    badgeId: AchievementId,
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Looked up once per badge id, so recompositions with the same id reuse the same name,
    // description, icon, colour and hidden flag.
    val info = remember(badgeId) { badgePopupInfo(badgeId) }

    // Keyed on `badgeId` so a different badge gets fresh animation state. `countdown` runs from 1
    // to 0 and is read directly as the bar fill fraction, and `iconScale` runs from 0 to 1 as the
    // icon group's draw scale.
    val countdown = remember(badgeId) { Animatable(1f) }
    val iconScale = remember(badgeId) { Animatable(0f) }

    // Restarts whenever the badge id or `visible` changes, which cancels any earlier run,
    // including one still waiting to call `onDismiss`. The snaps make a re-shown popup replay both
    // animations from the start instead of resuming midway.
    LaunchedEffect(badgeId, visible) {
        if (!visible) return@LaunchedEffect
        countdown.snapTo(1f)
        iconScale.snapTo(0f)
        // Runs in a child coroutine so the icon pop does not hold up the countdown. It starts 180
        // ms in, and its damping ratio below 1 makes the icon overshoot past full size before it
        // settles.
        launch {
            delay(180)
            iconScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1_500f))
        }
        // Suspends for the full 5000 ms. If the keys change or the popup leaves composition first,
        // the coroutine is cancelled here and `onDismiss` below is skipped.
        countdown.animateTo(0f, animationSpec = tween(POPUP_DISPLAY_MS.toInt(), easing = LinearEasing))
        // Reached only after the countdown has fully finished, giving the same callback as a tap.
        onDismiss()
    }

    // Shimmer sweep across the card background
    val shimmer = rememberInfiniteTransition(label = "shimmer")
    // Moves the highlight from -500 to 1800 px over 2400 ms, linearly, then jumps back and
    // repeats, with the first cycle held back by 700 ms. Example: at -500 the gradient band spans
    // -500 to -120 px horizontally, fully left of the card. This transition lives outside
    // `AnimatedVisibility`, so it keeps ticking while the card is hidden.
    val shimX by shimmer.animateFloat(
        initialValue = -500f,
        targetValue = 1_800f,
        animationSpec = infiniteRepeatable(tween(2_400, easing = LinearEasing), RepeatMode.Restart, StartOffset(700)),
        label = "shimmerOffset"
    )

    // The `{ -it }` offsets start the enter and end the exit one full card height above the
    // resting position. Entry uses a bouncy spring, while exit uses a fixed 280 ms tween.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(spring(dampingRatio = 0.5f, stiffness = 400f)) { -it } +
            fadeIn(tween(200)),
        exit = slideOutVertically(tween(280)) { -it } + fadeOut(tween(200)),
    ) {
        val surface = MaterialTheme.colorScheme.surface
        val accent = info.color
        // Shared by the shadow, the clip and the border, so all three follow the same 20 dp
        // corners.
        val cardShape = RoundedCornerShape(20.dp)

        // Shimmer highlight travels across the card body
        val shimmerBrush = Brush.linearGradient(
            colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.07f), Color.Transparent),
            start = Offset(shimX, 0f),
            end = Offset(shimX + 380f, 320f)
        )

        // 1.5 dp neon-border gradient: accent → dim accent
        val borderBrush = Brush.verticalGradient(listOf(accent.copy(alpha = 0.70f), accent.copy(alpha = 0.18f)))

        // Modifier order matters here: the shadow comes before the clip so it is drawn outside the
        // rounded shape. The three backgrounds stack surface, then an accent tint fading downward,
        // then the moving shimmer on top. `clickable` comes last, so the whole clipped card is the
        // tap target.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .shadow(elevation = 20.dp, shape = cardShape)
                .clip(cardShape)
                .background(surface)
                .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.22f), Color.Transparent)))
                .background(shimmerBrush)
                .border(1.5.dp, borderBrush, cardShape)
                .clickable(onClick = onDismiss)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Header: trophy + "Achievement Unlocked!" + dismiss ×
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Brush.horizontalGradient(listOf(accent.copy(alpha = 0.35f), accent.copy(alpha = 0.10f))))
                        .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.EmojiEvents,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = accent
                    )
                    Spacer(Modifier.width(7.dp))
                    // The hidden flag only changes this heading; the badge name and description
                    // below are shown either way.
                    Text(
                        if (info.hidden) "Hidden Achievement Unlocked!" else "Achievement Unlocked!",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge,
                        color = accent,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.4.sp
                    )
                    // Leads to the same `onDismiss` as the card tap and the finished countdown.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = "Dismiss", modifier = Modifier.size(15.dp))
                    }
                }

                // Badge icon (with spring-scale pop) + name + description
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp)
                        .padding(top = 12.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Scaling this outer box grows the halo and the inner circle together. At
                    // scale 0 the group is not drawn, and the spring overshoot briefly draws it
                    // larger than 72 dp without moving the surrounding layout.
                    Box(
                        modifier = Modifier.size(72.dp).scale(iconScale.value),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A 72 dp translucent halo behind the 54 dp circle, leaving a 9 dp rim of
                        // halo visible on each side.
                        Box(modifier = Modifier.size(72.dp).clip(CircleShape).background(accent.copy(alpha = 0.14f)))
                        Box(
                            modifier = Modifier
                                .size(54.dp)
                                .shadow(
                                    elevation = 8.dp,
                                    shape = CircleShape,
                                    ambientColor = accent.copy(alpha = 0.5f),
                                    spotColor = accent.copy(alpha = 0.5f)
                                )
                                .clip(CircleShape)
                                .background(accent.copy(alpha = 0.24f))
                                .border(2.dp, accent.copy(alpha = 0.70f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(info.icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = accent)
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    // Takes whatever width is left after the 72 dp icon and the 14 dp spacer. The
                    // description is capped at two lines with an ellipsis, so the card height
                    // stays bounded.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(info.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                        Spacer(Modifier.height(3.dp))
                        Text(info.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f), lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }

                // Shrinking countdown bar
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp)
                        .padding(bottom = 13.dp)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(accent.copy(alpha = 0.18f))
                ) {
                    // The fill width is the countdown fraction of the track. For example, 2 s into
                    // the 5 s linear run the value is 0.6, so the fill covers 60% of the 4 dp-high
                    // track, and it reaches zero width just as `onDismiss` is called.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(countdown.value)
                            .clip(CircleShape)
                            .background(Brush.horizontalGradient(listOf(accent, accent.copy(alpha = 0.70f))))
                    )
                }
            }
        }
    }
}
