/*
 * Shows the games tab: the local player's game sessions grouped by state, one open game, and
 * dialogs for starting a new challenge. GamesScreen collects the view model's active games and
 * contacts as Compose state, then uses remembered flags to choose among the history screen, a
 * single game screen, or the grouped list with its dialogs. Moves from a game screen are sent in
 * the screen's coroutine scope, and accept, decline and cancel actions on a card call the matching
 * view model methods. A new challenge starts from the type dialog, whose item handlers receive the
 * dialog, picker and selected-type state holders. The contact picker is shown only when both the
 * picker flag and a game type are set. Helper functions turn status and type strings into display
 * text and turn a name into an avatar color.
 */
package com.dralato.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Grid3x3
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import com.dralato.app.database.GameSessionEntity
import kotlinx.coroutines.launch

@Composable
fun GamesScreen(viewModel: DralatoViewModel, isAppLocked: Boolean = false) {
    // Both flows start as empty lists, so on the first frame the empty state can show briefly
    // before the real data arrives.
    val activeGames by viewModel.activeGames.collectAsState(initial = emptyList())
    val contacts by viewModel.contacts.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Several flags are kept as MutableState holders as well as delegated vars, because the
    // holders are passed to the action and handler objects below, which can then read or write the
    // same state. All of them are remembered before the early returns, so they keep their values
    // while the history or game screen replaces the list.
    val selectedGameState = remember { mutableStateOf<GameSessionEntity?>(null) }
    var selectedGame by selectedGameState
    val showGameTypeDialogState = remember { mutableStateOf(false) }
    var showGameTypeDialog by showGameTypeDialogState
    val showContactPickerState = remember { mutableStateOf(false) }
    var showContactPicker by showContactPickerState
    val selectedGameTypeState = remember { mutableStateOf<String?>(null) }
    var selectedGameType by selectedGameTypeState
    var showHistory by remember { mutableStateOf(false) }

    // History is checked first, so it wins if a game is also selected. Returning here also skips
    // the list and both dialogs.
    if (showHistory) {
        GameHistoryScreen(viewModel = viewModel, onBack = { showHistory = false })
        return
    }

    if (selectedGame != null) {
        // The flow is keyed on the session id, so it is built again only when a different game is
        // selected. Its initial value is the selected snapshot, so the game screen can draw right
        // away, before the flow emits.
        val gameState = remember(selectedGame!!.sessionId) { viewModel.getGameFlow(selectedGame!!.sessionId) }
            .collectAsState(initial = selectedGame)
        val game by gameState
        // The opponent's contact starts as null. Until it loads, or if it never does, the name
        // shown falls back to nickname, then name, then "Unknown".
        val contact by remember(selectedGame!!.opponentPublicKey) { viewModel.getContactFlow(selectedGame!!.opponentPublicKey) }
            .collectAsState(initial = null)
        if (game != null) {
            // Each move string is handed to sendMoveAndNotify in a new coroutine, together with
            // the live game state, so the send works from the latest emitted session.
            val moveCallback: (String) -> Unit = { moveData ->
                scope.launch {
                    sendMoveAndNotify(viewModel, moveData, gameState)
                }
            }
            // Clearing the selection is all the back action needs to do, because the next
            // recomposition skips this branch and draws the list.
            val backCallback: () -> Unit = { selectedGame = null }
            val gameType = game!!.gameType
            // Only the two dots types go to DotsAndLinesScreen. TIC_TAC_TOE and any unrecognised
            // type fall through to TicTacToeScreen.
            if (gameType == "DOTS_AND_LINES" || gameType == "DOTS_AND_LINES_5X5") {
                DotsAndLinesScreen(
                    game = game!!,
                    opponentName = contact?.nickname ?: contact?.name ?: "Unknown",
                    onMakeMove = moveCallback,
                    onBack = backCallback,
                    isAppLocked = isAppLocked
                )
            } else {
                TicTacToeScreen(
                    game = game!!,
                    opponentName = contact?.nickname ?: contact?.name ?: "Unknown",
                    onMakeMove = moveCallback,
                    onBack = backCallback,
                    isAppLocked = isAppLocked
                )
            }
        } else {
            // If the game flow emits null, the selection is dropped and the screen falls back to
            // the list on the next recomposition.
            selectedGame = null
        }
        
        // While a game is open, the list, the type dialog and the contact picker are not composed.
        return
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        if (activeGames.isEmpty()) {
            // With no active or pending sessions, the empty state's two buttons open the type
            // dialog and the history screen.
            EmptyGamesState({ showGameTypeDialog = true }, { showHistory = true })
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = { showHistory = true }) {
                    Text("History")
                }
            }
            // The weight lets the list take the height left over after the History row, which
            // keeps the floating button's Box below it.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The four groups are built with separate filters. An ACTIVE game whose turn is
                // neither LOCAL nor REMOTE fits none of them, and neither does any status other
                // than ACTIVE or PENDING, so such sessions are not listed. The headers are shown
                // only for groups that are not empty.
                val yourTurnGames = activeGames.filter { it.currentTurn == "LOCAL" && it.status == "ACTIVE" }
                if (yourTurnGames.isNotEmpty()) {
                    item { Text("YOUR TURN", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary) }
                    // Cards are keyed by SessionIdSelector, so Compose can keep each card's
                    // remembered contact flow tied to the same session when the list changes.
                    items(yourTurnGames, key = SessionIdSelector) { game ->
                        GameSessionCard(game, viewModel, SelectGameAction(game, selectedGameState), {
                            scope.launch { viewModel.acceptGame(game.gameType, game.opponentPublicKey) }
                        }, {
                            scope.launch { viewModel.declineGame(game.opponentPublicKey) }
                        })
                    }
                }
                // Outgoing challenges get no-op click, accept and decline handlers. Their only
                // action is cancel, passed as the sixth argument, which the card shows only after
                // the time check.
                val outgoingPending = activeGames.filter { it.status == "PENDING" && it.isLocalPlayerChallenger }
                if (outgoingPending.isNotEmpty()) {
                    item { Text("CHALLENGE SENT", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)) }
                    items(outgoingPending, key = SessionIdSelector) { game ->
                        GameSessionCard(game, viewModel, {}, {}, {}, {
                            scope.launch { viewModel.cancelGame(game.sessionId, game.opponentPublicKey, game.gameType) }
                        })
                    }
                }
                // Incoming challenges get a no-op click handler, because the card is clickable
                // only when status is ACTIVE. Accept and decline are the only actions available
                // here.
                val incomingPending = activeGames.filter { it.status == "PENDING" && !it.isLocalPlayerChallenger }
                if (incomingPending.isNotEmpty()) {
                    item { Text("CHALLENGE RECEIVED", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.tertiary) }
                    items(incomingPending, key = SessionIdSelector) { game ->
                        GameSessionCard(game, viewModel, {}, {
                            scope.launch { viewModel.acceptGame(game.gameType, game.opponentPublicKey) }
                        }, {
                            scope.launch { viewModel.declineGame(game.opponentPublicKey) }
                        })
                    }
                }
                // Games where it is the opponent's turn can still be opened to view the board.
                // Their accept and decline handlers are empty.
                val opponentTurnGames = activeGames.filter { it.currentTurn == "REMOTE" && it.status == "ACTIVE" }
                if (opponentTurnGames.isNotEmpty()) {
                    item { Text("OPPONENT'S TURN", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)) }
                    items(opponentTurnGames, key = SessionIdSelector) { game ->
                        GameSessionCard(game, viewModel, SelectGameAction(game, selectedGameState), {}, {})
                    }
                }
            }
            Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
                FloatingActionButton(
                    onClick = { showGameTypeDialog = true },
                    containerColor = MaterialTheme.colorScheme.primary,
                    content = {
                        Icon(
                            Icons.Filled.SportsEsports,
                            contentDescription = "New Game"
                        )
                    }
                )
            }
        }
    }

    if (showGameTypeDialog) {
        AlertDialog(
            onDismissRequest = HideGameTypeDialogAction(showGameTypeDialogState),
            confirmButton = {
                TextButton(onClick = HideGameTypeDialogAction(showGameTypeDialogState)) { Text("Cancel") }
            },
            title = { Text("New Game") },
            text = {
                Column {
                    ListItem(
                        headlineContent = { Text("Tic-Tac-Toe") },
                        supportingContent = { Text("Classic X vs O on a 3x3 grid") },
                        leadingContent = { Icon(Icons.Filled.Grid3x3, contentDescription = null) },
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = GamesScreenSelectTicTacToe(selectedGameTypeState, showGameTypeDialogState, showContactPickerState))
                    )
                    ListItem(
                        headlineContent = { Text("Dots & Lines") },
                        supportingContent = { Text("Draw lines between dots to form boxes") },
                        leadingContent = { Icon(Icons.Filled.Apps, contentDescription = null) },
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = GamesScreenSelectDotsAndLines(selectedGameTypeState, showGameTypeDialogState, showContactPickerState))
                    )
                    ListItem(
                        headlineContent = { Text("Dots & Lines 5x5") },
                        supportingContent = { Text("Bigger board, more strategy") },
                        leadingContent = { Icon(Icons.Filled.Apps, contentDescription = null) },
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = GamesScreenSelectDotsAndLines5x5(selectedGameTypeState, showGameTypeDialogState, showContactPickerState))
                    )
                }
            }
        )
    }

    // Both conditions are needed: the picker needs a chosen type to filter opponents and to pass
    // on to ContactListContent.
    if (showContactPicker && selectedGameType != null) {
        val gameType = selectedGameType!!
        // Opponents that already have a pending or active game of this type
        val alreadyActive = activeGames.filter {
            it.gameType == gameType &&
                    listOf("PENDING", "ACTIVE").contains(it.status)
        }.map { it.opponentPublicKey }.toSet()
        
        // Blocked contacts and contacts already playing this type are both removed. Example:
        // contacts A (blocked) and B, where B has an ACTIVE TIC_TAC_TOE game. Picking Tic-Tac-Toe
        // leaves no one to choose, while picking Dots & Lines offers B.
        val nonBlockedContacts = contacts.filter { !it.blocked && !alreadyActive.contains(it.publicKey) }
        AlertDialog(
            onDismissRequest = GamesScreenClearSelection(showContactPickerState, selectedGameTypeState),
            confirmButton = {
                TextButton(onClick = GamesScreenClearSelection(showContactPickerState, selectedGameTypeState)) { Text("Cancel") }
            },
            title = { Text("Challenge a Contact") },
            text = {
                if (nonBlockedContacts.isEmpty()) {
                    // The hint tells apart having no usable contacts from having every usable
                    // contact busy. In the example above, not all contacts are blocked, so it says
                    // every contact already has this game in progress.
                    val hint = if (contacts.isEmpty() || contacts.all { it.blocked }) 
                        "No contacts available. Add contacts to play games." 
                    else 
                        "All contacts already have this game in progress."
                    Text(hint)
                } else {
                    // The height cap keeps a long contact list scrolling inside the dialog rather
                    // than growing it past 300 dp.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 300.dp),
                        content = ContactListContent(nonBlockedContacts, scope, viewModel, gameType, showContactPickerState, selectedGameTypeState)
                    )
                }
            }
        )
    }
}

@Composable
private fun EmptyGamesState(onNewGame: () -> Unit, onHistory: () -> Unit) {
    val accentColor = MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier.fillMaxSize().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The circle uses a radial gradient of the theme primary color, from 18% alpha at the
        // centre to 5% at the edge.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(accentColor.copy(alpha = 0.18f), accentColor.copy(alpha = 0.05f))
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.SportsEsports,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = accentColor.copy(alpha = 0.7f)
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "No Active Games",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Challenge a contact to a game over the mesh network. Your moves are sent like messages — no internet needed!",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            lineHeight = 22.sp
        )
        Spacer(modifier = Modifier.height(24.dp))
        Button(onClick = onNewGame) {
            Icon(Icons.Filled.SportsEsports, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("New Game")
        }
        Spacer(modifier = Modifier.height(12.dp))
        TextButton(onClick = onHistory) {
            Icon(Icons.Filled.History, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("View Game History")
        }
    }
}

@Composable
private fun GameSessionCard(
    game: GameSessionEntity,
    viewModel: DralatoViewModel,
    onClick: () -> Unit,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onCancel: (() -> Unit)? = null
) {
    val contactFlow = remember(game.opponentPublicKey) { viewModel.getContactFlow(game.opponentPublicKey) }
    val contact by contactFlow.collectAsState(initial = null)
    // Elvis binds more loosely than plus, so the last fallback is the first 8 characters of the
    // key plus "...". For example, key abcdef0123 shows as abcdef01... until a contact with a
    // nickname or name loads.
    val opponentName = contact?.nickname ?: contact?.name ?: game.opponentPublicKey.take(8) + "..."

    // The three flags are mutually exclusive, because each requires a different status or
    // challenger value. Any other case, including the opponent's turn, uses the neutral surface
    // variant colors.
    val isYourTurn = game.currentTurn == "LOCAL" && game.status == "ACTIVE"
    val isIncomingChallenge = game.status == "PENDING" && !game.isLocalPlayerChallenger
    val isPendingChallenge = game.status == "PENDING" && game.isLocalPlayerChallenger

    // The background fades over 300 ms when a session changes group, for example from incoming
    // challenge to your turn.
    val cardColor by animateColorAsState(
        targetValue = when {
            isYourTurn -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
            isIncomingChallenge -> MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.5f)
            else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        },
        animationSpec = tween(300), label = "cardColor"
    )

    val statusColor: Color = when {
        isYourTurn -> MaterialTheme.colorScheme.primary
        isIncomingChallenge -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
    }

    // Only ACTIVE sessions are clickable and show the chevron. Pending cards respond only through
    // their action buttons.
    val isActive = game.status == "ACTIVE"

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = isActive, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // TIC_TAC_TOE and unknown types share the grid icon, and both dots types share the
            // apps icon.
            val gameTypeIcon: ImageVector = when (game.gameType) {
                "TIC_TAC_TOE" -> Icons.Filled.Grid3x3
                "DOTS_AND_LINES", "DOTS_AND_LINES_5X5" -> Icons.Filled.Apps
                else -> Icons.Filled.Grid3x3
            }
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = gameTypeIcon,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    gameTypeDisplayName(game.gameType),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "vs $opponentName",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    gameStatusText(game),
                    style = MaterialTheme.typography.labelSmall,
                    color = statusColor
                )
            }
            if (isIncomingChallenge) {
                IconButton(onClick = onAccept) {
                    Icon(Icons.Filled.Check, "Accept", tint = MaterialTheme.colorScheme.primary)
                }
                IconButton(onClick = onDecline) {
                    Icon(Icons.Filled.Close, "Decline", tint = MaterialTheme.colorScheme.error)
                }
            }
            // An outgoing challenge can only be cancelled once it is at least an hour old
            if (isPendingChallenge && onCancel != null && System.currentTimeMillis() - game.createdAt >= 3600000L) {
                // 3600000 ms is 60 × 60 × 1000. The check reads the clock when the card composes,
                // so the button first appears on a recomposition after the hour has passed. It is
                // also hidden whenever no cancel handler is passed, as on every card except
                // outgoing challenges.
                IconButton(onClick = onCancel) {
                    Icon(Icons.Filled.Close, "Cancel challenge", tint = MaterialTheme.colorScheme.error)
                }
            }
            if (isActive) {
                Icon(Icons.Filled.ChevronRight, contentDescription = "Open game", tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
            }
        }
    }
}

/**
 * The order of the branches matters. The challenger check must come before the plain PENDING case,
 * and the LOCAL turn check must come before the plain ACTIVE case. Any status not listed is
 * returned as its raw string.
 */
private fun gameStatusText(session: GameSessionEntity): String {
    return when {
        session.status == "PENDING" && session.isLocalPlayerChallenger -> "Challenge sent"
        session.status == "PENDING" -> "Challenge received"
        session.status == "ACTIVE" && session.currentTurn == "LOCAL" -> "Your turn"
        session.status == "ACTIVE" -> "Waiting for opponent"
        // COMPLETED and FORFEIT each read the result field for more detail, and fall back to a
        // generic word when the result is not recognised.
        session.status == "COMPLETED" -> when (session.result) {
            "WIN" -> "You won!"
            "LOSS" -> "You lost"
            "DRAW" -> "Draw"
            else -> "Completed"
        }
        session.status == "EXPIRED" -> "Expired"
        session.status == "DECLINED" -> "Declined"
        session.status == "FORFEIT" -> when (session.result) {
            "FORFEIT_WIN" -> "Opponent forfeited"
            "FORFEIT_LOSS" -> "You forfeited"
            else -> "Forfeited"
        }
        else -> session.status
    }
}

/**
 * Unknown type strings are shown as they are, so a new game type still shows a label, just not a
 * friendly one.
 */
internal fun gameTypeDisplayName(type: String): String {
    return when (type) {
        "TIC_TAC_TOE" -> "Tic-Tac-Toe"
        "DOTS_AND_LINES" -> "Dots & Lines"
        "DOTS_AND_LINES_5X5" -> "Dots & Lines 5x5"
        else -> type
    }
}

/**
 * The color depends only on the name's hash, so the same name always gets the same color from the
 * fixed list of eight.
 */
internal fun getAvatarColor(name: String): Color {
    val colors = listOf(
        Color(0xFF1976D2), Color(0xFF388E3C), Color(0xFFF57C00),
        Color(0xFF7B1FA2), Color(0xFFC2185B), Color(0xFF00796B),
        Color(0xFF5D4037), Color(0xFF455A64)
    )
    val hash = name.hashCode()
    // The sign is flipped before the modulo so that the index falls in 0 to 7. For example, a hash
    // of -10 becomes 10, and 10 % 8 = 2 picks the third color.
    val index = (if (hash < 0) -hash else hash) % colors.size
    return colors[index]
}
