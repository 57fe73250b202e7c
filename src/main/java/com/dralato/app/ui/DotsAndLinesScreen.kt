/*
 * Renders a match of a dots-and-lines game from a stored session row: `DotsAndLinesScreen` works
 * out the turn, game-over state, scores and colours from the `GameSessionEntity`, then hands the
 * board to `NeonDotsAndLinesBoard`. A move takes two steps. A tap on the canvas picks the nearest
 * undrawn edge and stores it in the screen's `selectedEdge` state, and the "Confirm Move" button
 * then passes that edge index, as a string, to `onMakeMove`. The board reads the same
 * `DotsAndLinesGame` instance for edge indexing, drawn-edge checks and box owners, so the hit test
 * and the drawing agree on which index belongs to which segment. `ScoreTag` shows each player's
 * score with a pulsing border for the side to move and a green border for the winner.
 */
package com.dralato.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.database.GameSessionEntity
import com.dralato.app.game.DotsAndLinesGame

/**
 * Palette shared by all three composables; owner code 'C' always maps to `NeonCyan` and any other
 * owner or side maps to `NeonPink`.
 */
private val NeonCyan = Color(0xFF00E5FF)
private val NeonPink = Color(0xFFFF4081)
private val NeonGreen = Color(0xFF00E676)
private val BoardBackground = Color(0xFF0A1929)
private val GridLineColor = NeonCyan.copy(alpha = 0.25f)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DotsAndLinesScreen(
    game: GameSessionEntity,
    opponentName: String,
    onMakeMove: (String) -> Unit,
    onBack: () -> Unit,
    isAppLocked: Boolean = false
) {
    BackHandler { onBack() }

    // Keyed on `gameType` so the rules object is rebuilt only when the variant changes, not on
    // every recomposition caused by a new state string.
    val logic = remember(game.gameType) { DotsAndLinesGame.forGameType(game.gameType) }
    val gameState = game.gameState
    // A local turn needs both the "LOCAL" marker and an "ACTIVE" status, so a finished or pending
    // game never accepts taps even if `currentTurn` still says "LOCAL".
    val isLocalTurn = game.currentTurn == "LOCAL" && game.status == "ACTIVE"
    val isOver = game.status == "COMPLETED" || game.status == "FORFEIT" || game.status == "EXPIRED"

    // The challenger always plays side 'C' (cyan) and the other player side 'O' (pink); these
    // codes are compared against box owners and decide the colours below.
    val myColorSide = if (game.isLocalPlayerChallenger) 'C' else 'O'
    val oppColorSide = if (game.isLocalPlayerChallenger) 'O' else 'C'

    // `scores.first` is treated as the challenger's count and `scores.second` as the other
    // player's, so the pair is swapped when the local player is not the challenger.
    val scores = logic.getScores(gameState)
    val myScore = if (game.isLocalPlayerChallenger) scores.first else scores.second
    val oppScore = if (game.isLocalPlayerChallenger) scores.second else scores.first
    val myColor = if (myColorSide == 'C') NeonCyan else NeonPink
    val oppColor = if (oppColorSide == 'C') NeonCyan else NeonPink

    // Holds the edge index picked but not yet confirmed; null means nothing is selected and the
    // confirm button is hidden.
    var selectedEdge by remember { mutableStateOf<Int?>(null) }
    // Clears any pending selection whenever the state string changes, for example after either
    // player's move lands, so a stale edge cannot be confirmed on a new board.
    LaunchedEffect(gameState) { selectedEdge = null }

    val gameName = if (game.gameType == "DOTS_AND_LINES_5X5") "Dots & Lines 5x5" else "Dots & Lines"

    Column(
        modifier = Modifier.fillMaxSize().background(BoardBackground),
        verticalArrangement = Arrangement.Top
    ) {
        TopAppBar(
            title = { Text(gameName, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White) } },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = BoardBackground,
                titleContentColor = Color.White,
                navigationIconContentColor = Color.White
            )
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(4.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The winner flag overrides the pulsing active border inside `ScoreTag`; a forfeit
                // result counts the same as a normal win or loss.
                ScoreTag("You", myScore, myColor, isLocalTurn && !isOver, game.result == "WIN" || game.result == "FORFEIT_WIN")
                Text("vs", color = Color.White.copy(alpha = 0.3f), style = MaterialTheme.typography.bodySmall)
                ScoreTag(opponentName, oppScore, oppColor, !isLocalTurn && game.status == "ACTIVE", game.result == "LOSS" || game.result == "FORFEIT_LOSS")
            }

            Spacer(Modifier.height(16.dp))

            // Branch order matters: "PENDING" is tested first, then the local turn (which already
            // implies "ACTIVE"), then any other "ACTIVE" state. Only after those does the result
            // decide the text, and a completed game with an unrecognised result shows an empty
            // string.
            val status = when {
                game.status == "PENDING" -> "Waiting for opponent..."
                isLocalTurn -> "Tap a line, then confirm"
                game.status == "ACTIVE" -> "Waiting for opponent..."
                game.result == "WIN" || game.result == "FORFEIT_WIN" -> "Victory!"
                game.result == "LOSS" || game.result == "FORFEIT_LOSS" -> "Defeat"
                game.result == "DRAW" -> "Draw!"
                game.status == "EXPIRED" -> "Game expired"
                else -> ""
            }
            Text(
                status,
                color = when {
                    game.result == "WIN" || game.result == "FORFEIT_WIN" -> NeonGreen
                    game.result == "LOSS" || game.result == "FORFEIT_LOSS" -> NeonPink
                    game.result == "DRAW" -> NeonCyan
                    isLocalTurn -> NeonCyan
                    else -> Color.White.copy(alpha = 0.5f)
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(Modifier.height(20.dp))

            // Toggles the selection: tapping the selected edge again clears it, and tapping
            // another edge replaces it. Taps arriving outside the local turn change nothing.
            val onEdgeTap = { edge: Int ->
                if (isLocalTurn) {
                    selectedEdge = if (selectedEdge == edge) null else edge
                }
            }

            NeonDotsAndLinesBoard(
                logic = logic,
                state = gameState,
                isLocalTurn = isLocalTurn,
                selectedEdge = selectedEdge,
                onEdgeClick = onEdgeTap
            )

            Spacer(Modifier.height(20.dp))

            // The button shows only while an edge is selected and it is still the local turn, so
            // it disappears as soon as the turn passes, even before the selection is reset.
            AnimatedVisibility(
                visible = selectedEdge != null && isLocalTurn,
                enter = fadeIn(tween(200)) + scaleIn(tween(200), initialScale = 0.8f),
                exit = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.8f)
            ) {
                // Sends the selected edge index as its decimal string, then clears the selection
                // so a second tap cannot send the same move again.
                Button(
                    onClick = {
                        selectedEdge?.let { onMakeMove(it.toString()) }
                        selectedEdge = null
                    },
                    modifier = Modifier.fillMaxWidth(0.6f).height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = myColor,
                        contentColor = Color.Black
                    )
                ) { Text("Confirm Move", fontWeight = FontWeight.Bold) }
            }

            // The counter is hidden before the first move and after the game ends; its denominator
            // is the rules object's total edge count.
            if (game.moveCount > 0 && !isOver) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Move ${game.moveCount} of ${logic.totalEdges}",
                    color = Color.White.copy(alpha = 0.35f),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The end-of-game block replaces the move counter: it shows the final score from the
            // local player's point of view and a button that runs the same `onBack` as the app bar
            // and the system back gesture.
            if (isOver) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Final Score: $myScore – $oppScore",
                    color = Color.White.copy(alpha = 0.7f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = onBack,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = NeonCyan),
                    border = androidx.compose.foundation.BorderStroke(1.dp, NeonCyan.copy(alpha = 0.5f))
                ) { Text("Back to Lobby") }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws the grid on a square canvas and turns taps into edge indices. Layout uses a 10% margin on
 * each side and a cell size of (width − 2·margin) / `boxCols`, used for both axes. The tap handler
 * repeats this geometry from the measured width, so both places must change together or taps will
 * land on the wrong edges.
 */
@Composable
private fun NeonDotsAndLinesBoard(
    logic: DotsAndLinesGame,
    state: String,
    isLocalTurn: Boolean,
    selectedEdge: Int?,
    onEdgeClick: (Int) -> Unit
) {
    // The selected edge's alpha swings between 0.4 and 1.0 over 800 ms and back, and the draw pass
    // reads it on every frame.
    val infiniteTransition = rememberInfiniteTransition(label = "edgePulse")
    val selectPulse by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "selectPulse"
    )

    // The canvas width in pixels, captured on layout because the tap handler runs outside the draw
    // scope. It stays 0 until the first measurement, and taps are ignored until then.
    var canvasSizePx by remember { mutableFloatStateOf(0f) }
    val gridCols = logic.boxCols

    Box(
        modifier = Modifier
            .widthIn(max = 320.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(BoardBackground)
            .border(1.dp, GridLineColor, RoundedCornerShape(16.dp))
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { canvasSizePx = it.width.toFloat() }
                .pointerInput(isLocalTurn, state) {
                    // When it is not the local turn no tap detector is installed at all, so taps
                    // on the board are simply consumed as nothing.
                    if (!isLocalTurn) return@pointerInput
                    detectTapGestures { tapOffset ->
                        if (canvasSizePx <= 0f) return@detectTapGestures
                        val totalW = canvasSizePx
                        val padding = totalW * 0.10f
                        // Worked example: a 300 px canvas gives a 30 px margin, and with 4 box
                        // columns each cell is 60 px and the hit radius is 22.8 px. A tap at (62,
                        // 31) is √5 ≈ 2.2 px from the midpoint (60, 30) of horizontal edge row 0,
                        // column 0, so that edge is chosen.
                        val cell = (totalW - 2 * padding) / gridCols
                        val hitRadius = cell * 0.38f
                        val hitRadiusSq = hitRadius * hitRadius

                        // Nearest-midpoint search over every undrawn edge: squared distances avoid
                        // a square root. The strict `<` means that on an exact tie the edge found
                        // first wins, so horizontal edges are preferred over vertical ones.
                        var bestEdge = -1
                        var bestDist = Float.MAX_VALUE

                        // Horizontal edges span `dotRows` by `boxCols`; each midpoint sits half a
                        // cell right of its left dot, on the dot row.
                        for (r in 0 until logic.dotRows) {
                            for (c in 0 until logic.boxCols) {
                                val hIdx = logic.hEdgeIndex(r, c)
                                // Edges already drawn are skipped, so a tap near a taken line
                                // falls through to the nearest free edge within range, or to
                                // nothing.
                                if (logic.isEdgeDrawn(state, hIdx)) continue
                                val mx = (c + 0.5f) * cell + padding
                                val my = r * cell + padding
                                val dx = tapOffset.x - mx
                                val dy = tapOffset.y - my
                                val d = dx * dx + dy * dy
                                if (d < bestDist && d < hitRadiusSq) {
                                    bestDist = d
                                    bestEdge = hIdx
                                }
                            }
                        }

                        // Vertical edges span `boxRows` by `dotCols`; each midpoint sits on the
                        // dot column, half a cell below its top dot.
                        for (r in 0 until logic.boxRows) {
                            for (c in 0 until logic.dotCols) {
                                val vIdx = logic.vEdgeIndex(r, c)
                                if (logic.isEdgeDrawn(state, vIdx)) continue
                                val mx = c * cell + padding
                                val my = (r + 0.5f) * cell + padding
                                val dx = tapOffset.x - mx
                                val dy = tapOffset.y - my
                                val d = dx * dx + dy * dy
                                if (d < bestDist && d < hitRadiusSq) {
                                    bestDist = d
                                    bestEdge = vIdx
                                }
                            }
                        }

                        // `bestEdge` stays -1 when no free edge lies within the hit radius, and
                        // the tap is then dropped without reaching the selection.
                        if (bestEdge >= 0) onEdgeClick(bestEdge)
                    }
                }
        ) {
            val totalW = size.width
            val padding = totalW * 0.10f
            val boardW = totalW - 2 * padding
            // Same margin and cell math as the tap handler. Rows reuse the column cell size, and
            // the `aspectRatio(1f)` box keeps the canvas square.
            val cell = boardW / gridCols

            fun dotPos(row: Int, col: Int): Offset {
                return Offset(col * cell + padding, row * cell + padding)
            }

            val dotRadius = cell * 0.07f
            val lineThin = cell * 0.05f
            val linePlaced = cell * 0.16f
            val lineSelected = cell * 0.20f

            // Box fills
            for (r in 0 until logic.boxRows) {
                for (c in 0 until logic.boxCols) {
                    val owner = logic.getBoxOwner(state, r, c)
                    // '-' marks an unowned box; 'C' gets a cyan tint and any other owner code gets
                    // pink.
                    if (owner != '-') {
                        val fillColor = if (owner == 'C') NeonCyan.copy(alpha = 0.15f) else NeonPink.copy(alpha = 0.15f)
                        val topLeft = dotPos(r, c)
                        drawRect(fillColor, topLeft, Size(cell, cell))
                        val monoColor = if (owner == 'C') NeonCyan.copy(alpha = 0.35f) else NeonPink.copy(alpha = 0.35f)
                        // The box outline is half the thin line width, drawn inside the tinted
                        // square to frame captured boxes faintly.
                        drawRect(monoColor, topLeft, Size(cell, cell), style = Stroke(lineThin * 0.5f))
                    }
                }
            }

            // Horizontal edges
            for (r in 0 until logic.dotRows) {
                for (c in 0 until logic.boxCols) {
                    val idx = logic.hEdgeIndex(r, c)
                    val isPlaced = logic.isEdgeDrawn(state, idx)
                    val isSelected = selectedEdge == idx
                    val start = dotPos(r, c)
                    val end = dotPos(r, c + 1)
                    // The selected case is tested before the placed case, so a selected edge
                    // always shows the pulse. The halo alpha is 0.35 × pulse, ranging from 0.14 to
                    // 0.35, under a core whose alpha equals the pulse.
                    when {
                        isSelected -> {
                            drawLine(NeonCyan.copy(alpha = selectPulse * 0.35f), start, end, lineSelected, StrokeCap.Round)
                            drawLine(NeonCyan.copy(alpha = selectPulse), start, end, lineThin * 1.5f, StrokeCap.Round)
                        }
                        isPlaced -> {
                            // Placed edges get a wide 25%-alpha glow under a thin solid core, and
                            // both are cyan whichever player drew them.
                            drawLine(NeonCyan.copy(alpha = 0.25f), start, end, linePlaced, StrokeCap.Round)
                            drawLine(NeonCyan, start, end, lineThin, StrokeCap.Round)
                        }
                        else -> {
                            // Free edges are drawn as a faint white guide so the player can see
                            // where a line can still be tapped.
                            drawLine(Color.White.copy(alpha = 0.08f), start, end, lineThin * 0.5f, StrokeCap.Round)
                        }
                    }
                }
            }

            // Vertical edges
            for (r in 0 until logic.boxRows) {
                for (c in 0 until logic.dotCols) {
                    // Mirrors the horizontal pass: same three styles, with the end point one dot
                    // row lower instead of one dot column to the right.
                    val idx = logic.vEdgeIndex(r, c)
                    val isPlaced = logic.isEdgeDrawn(state, idx)
                    val isSelected = selectedEdge == idx
                    val start = dotPos(r, c)
                    val end = dotPos(r + 1, c)
                    when {
                        isSelected -> {
                            drawLine(NeonCyan.copy(alpha = selectPulse * 0.35f), start, end, lineSelected, StrokeCap.Round)
                            drawLine(NeonCyan.copy(alpha = selectPulse), start, end, lineThin * 1.5f, StrokeCap.Round)
                        }
                        isPlaced -> {
                            drawLine(NeonCyan.copy(alpha = 0.25f), start, end, linePlaced, StrokeCap.Round)
                            drawLine(NeonCyan, start, end, lineThin, StrokeCap.Round)
                        }
                        else -> {
                            drawLine(Color.White.copy(alpha = 0.08f), start, end, lineThin * 0.5f, StrokeCap.Round)
                        }
                    }
                }
            }

            // Dots (on top)
            for (r in 0 until logic.dotRows) {
                for (c in 0 until logic.dotCols) {
                    val pos = dotPos(r, c)
                    // Each dot has a translucent halo 2.8 times the dot radius, drawn before the
                    // solid centre.
                    drawCircle(NeonCyan.copy(alpha = 0.2f), dotRadius * 2.8f, pos)
                    drawCircle(NeonCyan, dotRadius, pos)
                }
            }
        }
    }
}

/**
 * One player's score card: the score is shown large in the player's colour with the label below,
 * limited to a single line.
 */
@Composable
private fun ScoreTag(label: String, score: Int, color: Color, isActive: Boolean, isWinner: Boolean) {
    // Each card owns its own transition: the border alpha cycles 0.3 to 0.7 over 1200 ms and back,
    // and it is used only while the card is active.
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )
    // Winner beats active: a finished game's winning card shows a steady green border. An active
    // card pulses in its own colour, and every other card gets a near-invisible white border.
    val borderColor = when {
        isWinner -> NeonGreen
        isActive -> color.copy(alpha = pulseAlpha)
        else -> Color.White.copy(alpha = 0.1f)
    }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .background(if (isActive) color.copy(alpha = 0.08f) else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(score.toString(), color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Color.White.copy(alpha = if (isActive) 0.9f else 0.5f), fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}
