/*
 * Draws an online tic-tac-toe session held in a GameSessionEntity and lets the local player pick
 * and confirm a move. TicTacToeScreen reads the entity's gameState, status, currentTurn and result
 * strings and works out turn, finished and winner flags. It passes these to NeonTicTacToeBoard and
 * to two PlayerTag headers, which all paint marks through the Canvas-based XMark and OMark. A tap
 * only records a pending cell in selectedCell. The confirm button's click handler is the value
 * confirmMove builds from that state holder and onMakeMove. The pending cell is cleared whenever
 * the board string changes.
 */
package com.dralato.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.database.GameSessionEntity
import com.dralato.app.game.TicTacToeGame

/**
 * Neon palette shared by every composable here. X is always drawn in cyan and O in pink, and green
 * marks a win. The Dim and Glow variants are the same hues with alpha replaced by 0.4 and 0.15, or
 * 0.2 for green.
 */
private val NeonCyan = Color(0xFF00E5FF)
private val NeonCyanDim = NeonCyan.copy(alpha = 0.4f)
private val NeonCyanGlow = NeonCyan.copy(alpha = 0.15f)
private val NeonPink = Color(0xFFFF4081)
private val NeonPinkDim = NeonPink.copy(alpha = 0.4f)
private val NeonPinkGlow = NeonPink.copy(alpha = 0.15f)
private val NeonGreen = Color(0xFF00E676)
private val NeonGreenGlow = NeonGreen.copy(alpha = 0.2f)
/**
 * Board and screen share BoardBackground. Idle cells use CellBackground and highlighted cells use
 * CellBackgroundHover. GridLineColor is cyan at alpha 0.25 and outlines the board.
 */
private val BoardBackground = Color(0xFF0A1929)
private val CellBackground = Color(0xFF0D2137)
private val CellBackgroundHover = Color(0xFF132D4A)
private val GridLineColor = NeonCyan.copy(alpha = 0.25f)

/**
 * Lays out the 3×3 grid from a board string read row by row: '-' is an empty cell, and 'X' or 'O'
 * is a placed mark. Each cell's background, border and content depend on whether it is selected,
 * on winningLine, or the last move, checked in that order. A cell takes taps only while it is
 * empty and isLocalTurn is true, and reports its index 0..8 through onCellClick. A board shorter
 * than nine characters throws when it is indexed.
 */
@Composable
private fun NeonTicTacToeBoard(
    board: String,
    localMark: Char,
    isLocalTurn: Boolean,
    winningLine: IntArray?,
    selectedCell: Int?,
    lastMoveIndex: Int?,
    onCellClick: (Int) -> Unit
) {
    // One infinite transition drives both pulses below, so they keep running while the board is
    // composed, whatever the game state.
    val lastMovePulse = rememberInfiniteTransition(label = "lastMovePulse")
    // Moves between 0.5 and 1 over 1500 ms each way. It scales the last-move border alpha to
    // 0.25..0.5 and the last-move glow alpha to 0.15..0.3.
    val lastMoveAlpha by lastMovePulse.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "lastMovePulseAlpha"
    )
    // Faster 800 ms pulse between 0.4 and 0.8. It sets the alpha of the selected cell's border,
    // drawn in the local player's mark color.
    val selectAlpha by lastMovePulse.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "selectPulse"
    )

    // widthIn caps the board at 320 dp and aspectRatio(1f) keeps it square, so it can shrink but
    // never stretch. clip comes before background so the fill follows the rounded corners.
    Box(
        modifier = Modifier
            .widthIn(max = 320.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(BoardBackground)
            .border(1.dp, GridLineColor, RoundedCornerShape(16.dp))
    ) {
        // Uses 6 dp inner padding and 4 dp gaps. Rows and cells each take weight 1, which splits
        // the rest into three equal rows of three equal cells.
        Column(
            modifier = Modifier.fillMaxSize().padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            for (row in 0..2) {
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    for (col in 0..2) {
                        // Row-major index: row 1, col 2 gives 1*3+2 = 5. The same index goes to
                        // onCellClick and is compared against winningLine, selectedCell and
                        // lastMoveIndex.
                        val index = row * 3 + col
                        val value = board[index]
                        // A null winningLine compares as false here, so no cell gets the winning
                        // style.
                        val isWinning = winningLine?.contains(index) == true
                        val isLastMove = lastMoveIndex == index
                        val isSelected = selectedCell == index
                        // '-' is the only empty marker. Any other character makes the cell
                        // non-clickable, but only 'X' and 'O' are drawn.
                        val isEmpty = value == '-'

                        // Order matters here. A selected cell shows the hover background even if
                        // it is on the winning line, and winning cells tint green ahead of the
                        // last-move highlight.
                        val cellBg = when {
                            isSelected -> CellBackgroundHover
                            isWinning -> NeonGreenGlow
                            isLastMove -> CellBackgroundHover
                            isEmpty && isLocalTurn -> CellBackground
                            else -> CellBackground
                        }

                        // Each cell has its own color animation, named by index in its label, so a
                        // background change fades over 200 ms.
                        val animatedCellBg by animateColorAsState(
                            targetValue = cellBg,
                            animationSpec = tween(200),
                            label = "cellBg$index"
                        )

                        // Follows the same order as the background. The selected border pulses
                        // through selectAlpha, winning cells get a fixed 0.6 green, and idle cells
                        // are transparent.
                        val borderColor = when {
                            isSelected -> (if (localMark == 'X') NeonCyan else NeonPink).copy(alpha = selectAlpha)
                            isWinning -> NeonGreen.copy(alpha = 0.6f)
                            isLastMove -> GridLineColor.copy(alpha = lastMoveAlpha * 0.5f)
                            else -> androidx.compose.ui.graphics.Color.Transparent
                        }

                        // Border width drops to 0 dp unless the cell is selected, winning or the
                        // last move. clickable is turned off for filled cells and outside the
                        // local turn.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(10.dp))
                                .background(animatedCellBg)
                                .border(
                                    if (isSelected || isWinning || isLastMove) 1.5.dp else 0.dp,
                                    borderColor,
                                    RoundedCornerShape(10.dp)
                                )
                                .clickable(enabled = isEmpty && isLocalTurn) { onCellClick(index) },
                            contentAlignment = Alignment.Center
                        ) {
                            // The preview case is checked first, so a selected empty cell shows a
                            // faint copy of the player's own mark before anything is placed.
                            when {
                                // Alpha 0.35 with Color.Transparent as glow gives a ghost mark,
                                // since exactly Color.Transparent makes XMark and OMark skip their
                                // glow pass.
                                isSelected && isEmpty -> {
                                    val markColor = if (localMark == 'X') NeonCyan else NeonPink
                                    Box(modifier = Modifier.fillMaxSize().padding(18.dp)) {
                                        if (localMark == 'X') {
                                            XMark(
                                                color = markColor.copy(alpha = 0.35f),
                                                glowColor = androidx.compose.ui.graphics.Color.Transparent
                                            )
                                        } else {
                                            OMark(
                                                color = markColor.copy(alpha = 0.35f),
                                                glowColor = androidx.compose.ui.graphics.Color.Transparent
                                            )
                                        }
                                    }
                                }
                                value == 'X' -> {
                                    // Animated toward 1f over 300 ms, keyed per cell by its label.
                                    val alpha by animateFloatAsState(
                                        targetValue = 1f,
                                        animationSpec = tween(300),
                                        label = "xAppear$index"
                                    )
                                    // A mark on the winning line turns green whoever placed it,
                                    // and otherwise X stays cyan. The glow uses the same order:
                                    // winning green, then the pulsing last-move glow, then the
                                    // steady cyan glow.
                                    val markColor = if (isWinning) NeonGreen else NeonCyan
                                    val glow = when {
                                        isWinning -> NeonGreenGlow
                                        isLastMove -> NeonCyanGlow.copy(alpha = lastMoveAlpha * 0.3f)
                                        else -> NeonCyanGlow
                                    }
                                    Box(modifier = Modifier.fillMaxSize().padding(18.dp)) {
                                        XMark(
                                            color = markColor.copy(alpha = alpha),
                                            glowColor = glow
                                        )
                                    }
                                }
                                value == 'O' -> {
                                    val alpha by animateFloatAsState(
                                        targetValue = 1f,
                                        animationSpec = tween(300),
                                        label = "oAppear$index"
                                    )
                                    // Mirrors the X branch, with pink in place of cyan for both
                                    // mark and glow.
                                    val markColor = if (isWinning) NeonGreen else NeonPink
                                    val glow = when {
                                        isWinning -> NeonGreenGlow
                                        isLastMove -> NeonPinkGlow.copy(alpha = lastMoveAlpha * 0.3f)
                                        else -> NeonPinkGlow
                                    }
                                    Box(modifier = Modifier.fillMaxSize().padding(18.dp)) {
                                        OMark(
                                            color = markColor.copy(alpha = alpha),
                                            glowColor = glow
                                        )
                                    }
                                }
                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a ring centered in the canvas, with an optional wider translucent glow ring underneath.
 */
@Composable
private fun OMark(
    color: Color,
    glowColor: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Sizes scale with the shorter side so the ring stays circular in a box that is not
        // square. For a 100 px square: stroke 14 px, padding 8 px, radius (100 - 16) / 2 = 42 px.
        val stroke = size.minDimension * 0.14f
        val pad = size.minDimension * 0.08f
        val r = (size.minDimension - pad * 2) / 2f
        // The glow pass is skipped only when glowColor equals Color.Transparent exactly. A mark
        // color with alpha 0, which PlayerTag passes while inactive, still draws but shows
        // nothing.
        if (glowColor != androidx.compose.ui.graphics.Color.Transparent) {
            // The glow ring is 2.5 times the stroke (35 px in the 100 px case) on the same radius.
            // It is drawn first so the solid ring sits on top.
            drawCircle(
                color = glowColor,
                style = Stroke(width = stroke * 2.5f, cap = StrokeCap.Round),
                radius = r
            )
        }
        drawCircle(
            color = color,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
            radius = r
        )
    }
}

/**
 * Draws an X as two diagonals inset by the padding, with an optional wider glow layer beneath.
 */
@Composable
private fun XMark(
    color: Color,
    glowColor: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // Uses the same proportions as OMark. In a 100 px square the diagonals run (8, 8) to (92,
        // 92) and (92, 8) to (8, 92). The ends use width and height separately, so a box that is
        // not square stretches the X.
        val stroke = size.minDimension * 0.14f
        val pad = size.minDimension * 0.08f
        // Glow strokes are drawn before the solid ones so they stay behind, and are skipped only
        // for exact Color.Transparent.
        if (glowColor != androidx.compose.ui.graphics.Color.Transparent) {
            drawLine(
                color = glowColor,
                start = Offset(pad, pad),
                end = Offset(size.width - pad, size.height - pad),
                strokeWidth = stroke * 2.5f,
                cap = StrokeCap.Round
            )
            drawLine(
                color = glowColor,
                start = Offset(size.width - pad, pad),
                end = Offset(pad, size.height - pad),
                strokeWidth = stroke * 2.5f,
                cap = StrokeCap.Round
            )
        }
        // Round caps reach half a stroke past each end point: 7 px in the 100 px case, stopping 1
        // px from the edge.
        drawLine(
            color = color,
            start = Offset(pad, pad),
            end = Offset(size.width - pad, size.height - pad),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = color,
            start = Offset(size.width - pad, pad),
            end = Offset(pad, size.height - pad),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Header badge for one player: a small mark over a label, inside a border whose color shows whose
 * turn it is or who won.
 */
@Composable
private fun PlayerTag(
    label: String,
    mark: Char,
    markColor: Color,
    isActive: Boolean,
    isWinner: Boolean
) {
    // The badge mark's glow fades between alpha 0 and 0.6 over 400 ms as isActive changes.
    val glow by animateFloatAsState(
        targetValue = if (isActive) 0.6f else 0f,
        animationSpec = tween(400),
        label = "glow"
    )
    // Each PlayerTag has its own infinite transition. Its 0.3..0.7 pulse shows in the border only
    // while the badge is active.
    val pulse = rememberInfiniteTransition(label = "pulse")
    val pulseAlpha by pulse.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )
    // A winning badge stays solid green even if it is also active. Otherwise an active badge
    // pulses in its mark color and an idle one gets a faint white outline.
    val borderColor = when {
        isWinner -> NeonGreen
        isActive -> markColor.copy(alpha = pulseAlpha)
        else -> Color.White.copy(alpha = 0.1f)
    }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .background(if (isActive) markColor.copy(alpha = 0.08f) else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 24 dp mark box. Any mark other than 'X' is drawn as an O.
        Box(modifier = Modifier.size(24.dp)) {
            if (mark == 'X') {
                XMark(color = markColor, glowColor = markColor.copy(alpha = glow))
            } else {
                OMark(color = markColor, glowColor = markColor.copy(alpha = glow))
            }
        }
        Spacer(Modifier.height(2.dp))
        // The active player's label is bold and brighter (alpha 0.9 versus 0.5). maxLines = 1
        // keeps a long opponentName to one line.
        Text(
            text = label,
            color = Color.White.copy(alpha = if (isActive) 0.9f else 0.5f),
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Screen for one game session. All display flags are worked out from game on each recomposition;
 * the only local state is the pending selectedCell.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicTacToeScreen(
    game: GameSessionEntity,
    opponentName: String,
    onMakeMove: (String) -> Unit,
    onBack: () -> Unit,
    isAppLocked: Boolean = false
) {
    // System back goes to onBack, the same callback as the top-bar icon and the Back button shown
    // once the game has ended.
    BackHandler { onBack() }
    val board = game.gameState
    // The local mark comes from TicTacToeGame.getLocalMark, keyed on whether the local player is
    // the challenger. The opponent gets the other mark.
    val localMark = TicTacToeGame.getLocalMark(game.isLocalPlayerChallenger)
    val opponentMark = if (localMark == 'X') 'O' else 'X'
    // The local player may act only when currentTurn is "LOCAL" and status is "ACTIVE". A pending
    // or finished game stays locked even if currentTurn says LOCAL.
    val isMyTurn = game.currentTurn == "LOCAL" && game.status == "ACTIVE"
    // Three statuses count as finished. Only then is TicTacToeGame.getWinningLine called, so a
    // game in progress never shows a winning line.
    val isTerminal = game.status == "COMPLETED" || game.status == "FORFEIT" || game.status == "EXPIRED"
    val winLine = if (isTerminal) TicTacToeGame.getWinningLine(board) else null
    // The MutableState holder is kept apart from the delegated var because the holder itself is
    // passed to confirmMove. The var serves reads and writes within this function.
    val selectedCellState = remember { mutableStateOf<Int?>(null) }
    var selectedCell by selectedCellState

    // Keyed on the board string, so any change to the board drops the pending selection. Without
    // it, an index picked on the old board could stay selected on a cell that is now filled.
    LaunchedEffect(board) {
        selectedCell = null
    }

    Column(
        modifier = Modifier.fillMaxSize().background(BoardBackground),
        verticalArrangement = Arrangement.Top
    ) {
        // Zero window insets add no system-bar padding, so the bar sits at the top of this column.
        TopAppBar(
            title = { Text("", ) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Text("<", )
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = BoardBackground,
                titleContentColor = Color.White,
                navigationIconContentColor = Color.White
            )
        )

        // Vertical scrolling keeps the confirm and Back buttons reachable on short screens.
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
                // The local badge is active only on the local turn of an unfinished game, and
                // shows as winner for WIN or FORFEIT_WIN. An X player gets cyan, an O player pink.
                PlayerTag(
                    label = "You",
                    mark = localMark,
                    markColor = if (localMark == 'X') NeonCyan else NeonPink,
                    isActive = isMyTurn && !isTerminal,
                    isWinner = game.result == "WIN" || game.result == "FORFEIT_WIN"
                )
                Text(
                    text = "vs",
                    color = Color.White.copy(alpha = 0.3f),
                    style = MaterialTheme.typography.bodySmall
                )
                // The opponent badge is active whenever the game is ACTIVE and it is not the local
                // turn. It shows as winner when the local result is LOSS or FORFEIT_LOSS.
                PlayerTag(
                    label = opponentName,
                    mark = opponentMark,
                    markColor = if (localMark == 'X') NeonPink else NeonCyan,
                    isActive = !isMyTurn && game.status == "ACTIVE",
                    isWinner = game.result == "LOSS" || game.result == "FORFEIT_LOSS"
                )
            }

            Spacer(Modifier.height(16.dp))

            // The order decides the message: PENDING first, then the local turn, then any other
            // ACTIVE state, then results. A COMPLETED game with result DRAW reads "Draw!", and an
            // EXPIRED game with no WIN, LOSS or DRAW result reads "Game expired".
            val statusText = when {
                game.status == "PENDING" -> "Waiting for opponent..."
                isMyTurn -> "Tap a cell, then confirm"
                game.status == "ACTIVE" -> "Waiting for opponent..."
                game.result == "WIN" || game.result == "FORFEIT_WIN" -> "Victory!"
                game.result == "LOSS" || game.result == "FORFEIT_LOSS" -> "Defeat"
                game.result == "DRAW" -> "Draw!"
                game.status == "EXPIRED" -> "Game expired"
                else -> ""
            }
            // Results are checked before the turn, so a finished game is colored by outcome.
            // Pending games and the opponent's turn fall through to dim white.
            val statusColor = when {
                game.result == "WIN" || game.result == "FORFEIT_WIN" -> NeonGreen
                game.result == "LOSS" || game.result == "FORFEIT_LOSS" -> NeonPink
                game.result == "DRAW" -> NeonCyan
                isMyTurn -> NeonCyan
                else -> Color.White.copy(alpha = 0.5f)
            }
            Text(
                text = statusText,
                color = statusColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(Modifier.height(20.dp))

            NeonTicTacToeBoard(
                board = board,
                localMark = localMark,
                isLocalTurn = isMyTurn,
                winningLine = winLine,
                selectedCell = selectedCell,
                lastMoveIndex = null,
                onCellClick = { index ->
                    if (isMyTurn && board[index] == '-') {
                        // Tapping the selected cell again clears it; tapping another empty cell
                        // moves the selection. Tapping 4 then 4 leaves nothing selected, and 4
                        // then 7 leaves 7. The guard repeats the board's own turn and empty check.
                        selectedCell = if (selectedCell == index) null else index
                    }
                }
            )

            Spacer(Modifier.height(20.dp))

            // The confirm button shows only while a cell is pending and it is still the local
            // turn. It fades and scales in from 0.8 over 200 ms and out over 150 ms.
            AnimatedVisibility(
                visible = selectedCell != null && isMyTurn,
                enter = fadeIn(animationSpec = tween(200)) + scaleIn(animationSpec = tween(200), initialScale = 0.8f),
                exit = fadeOut(animationSpec = tween(150)) + scaleOut(animationSpec = tween(150), targetScale = 0.8f)
            ) {
                // onClick is the value confirmMove returns, evaluated on each recomposition from
                // the selection holder and onMakeMove. The button color matches the local mark.
                Button(
                    onClick = confirmMove(selectedCellState, onMakeMove),
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (localMark == 'X') NeonCyan else NeonPink,
                        contentColor = Color.Black
                    )
                ) {
                    Text("Confirm move")
                }
            }

            // The move counter is hidden before the first move and once the game has ended. With
            // moveCount 3 it reads "Move 3 of 9".
            if (game.moveCount > 0 && !isTerminal) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Move ${game.moveCount} of 9",
                    color = Color.White.copy(alpha = 0.35f),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Finished games get a Back button that calls the same onBack as system back and the
            // top bar.
            if (isTerminal) {
                Spacer(Modifier.height(20.dp))
                OutlinedButton(
                    onClick = onBack,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = NeonCyan),
                    border = BorderStroke(1.dp, NeonCyan.copy(alpha = 0.5f))
                ) {
                    Text("Back")
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
