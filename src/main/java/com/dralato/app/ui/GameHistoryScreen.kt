package com.dralato.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.database.GameSessionEntity
import com.dralato.app.util.StatKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Finished games with the player's record: win rate, streaks, wins/losses/draws and forfeits, and
 * a filter by game type.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameHistoryScreen(viewModel: DralatoViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val allGames by remember { viewModel.gameManager.getAllGames() }.collectAsState(initial = emptyList())
    val stats by viewModel.statsManager.stats.collectAsState()
    val finishedGames = allGames.filter { it.status != "PENDING" && it.status != "ACTIVE" }
    val gameTypes = finishedGames.map { it.gameType }.distinct()
    val selectedGameType = remember { mutableStateOf<String?>(null) }
    val filteredGames = finishedGames.filter { selectedGameType.value == null || it.gameType == selectedGameType.value }
    // The keys GameManager.recordGameResult writes.
    val gamesPlayed = stats[StatKey.GAMES_PLAYED] ?: 0L
    val wins = stats[StatKey.GAMES_WON] ?: 0L
    val losses = stats[StatKey.GAMES_LOST] ?: 0L
    val draws = stats[StatKey.GAMES_DRAWN] ?: 0L
    val forfeited = stats[StatKey.GAMES_FORFEITED] ?: 0L
    val opponentForfeited = stats[StatKey.GAMES_OPPONENT_FORFEITED] ?: 0L
    val currentStreak = stats[StatKey.GAME_WIN_STREAK] ?: 0L
    val bestStreak = stats[StatKey.GAME_BEST_WIN_STREAK] ?: 0L
    val winRate = if (gamesPlayed > 0) wins.toFloat() / gamesPlayed else 0f

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Game History") },
                navigationIcon = { GameHistoryBackButton(onBack) }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = GameHistoryLazyColumnContent(
                gameTypes, filteredGames, selectedGameType, winRate, gamesPlayed, currentStreak, bestStreak,
                wins, losses, draws, forfeited, opponentForfeited, viewModel
            )
        )
    }
}

/** The fixed items of the history list. */
internal object ComposableSingletonsGameHistoryScreenKt {
    private val listHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Matches",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
    private val emptyHistory: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No finished games yet",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp)
        )
    }
    private val listFooter: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    fun listHeaderItem(): @Composable LazyItemScope.() -> Unit = listHeader
    fun emptyHistoryItem(): @Composable LazyItemScope.() -> Unit = emptyHistory
    fun listFooterItem(): @Composable LazyItemScope.() -> Unit = listFooter
}

@Composable
internal fun StatChip(icon: ImageVector, label: String, value: String, color: Color, modifier: Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.12f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp, horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
            Text(value, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(label, color = color, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
internal fun WinRateCard(winRate: Float, gamesPlayed: Long, currentStreak: Long, bestStreak: Long) {
    val animatedProgress = animateFloatAsState(winRate, label = "winRate")
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    val ringColor = MaterialTheme.colorScheme.primary
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(96.dp), onDraw = WinRateCardDrawScope(trackColor, ringColor, animatedProgress))
                Text("${(winRate * 100).roundToInt()}%", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text("Win rate", style = MaterialTheme.typography.titleSmall)
                Text("$gamesPlayed games played", style = MaterialTheme.typography.bodySmall)
                Text("Current streak: $currentStreak", style = MaterialTheme.typography.bodySmall)
                Text("Best streak: $bestStreak", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun HistoryMatchCard(session: GameSessionEntity, viewModel: DralatoViewModel) {
    val contact by remember(session.opponentPublicKey) { viewModel.getContactFlow(session.opponentPublicKey) }
        .collectAsState(initial = null)
    val opponentName = contact?.nickname ?: contact?.name ?: session.opponentPublicKey.take(8) + "..."
    val display = when (session.result ?: session.status) {
        "WIN" -> MatchDisplay("Won", Color(0xFF4CAF50), Icons.Filled.EmojiEvents)
        "LOSS" -> MatchDisplay("Lost", Color(0xFFE53935), Icons.Filled.Close)
        "DRAW" -> MatchDisplay("Draw", Color(0xFFFFA726), Icons.Filled.Balance)
        "FORFEIT_WIN" -> MatchDisplay("Opponent quit", Color(0xFF26A69A), Icons.Filled.PersonOff)
        "FORFEIT_LOSS" -> MatchDisplay("Forfeited", Color(0xFF78909C), Icons.Filled.Flag)
        "EXPIRED" -> MatchDisplay("Expired", Color(0xFF9E9E9E), Icons.Filled.HourglassEmpty)
        "DECLINED" -> MatchDisplay("Declined", Color(0xFF9E9E9E), Icons.Filled.Close)
        else -> MatchDisplay(session.status, Color(0xFF9E9E9E), Icons.Filled.Close)
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(display.icon, contentDescription = null, tint = display.color)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("${gameTypeDisplayName(session.gameType)} vs $opponentName", style = MaterialTheme.typography.titleSmall)
                Text(
                    SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(Date(session.lastMoveAt)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(display.text, color = display.color, fontWeight = FontWeight.SemiBold)
        }
    }
}
