package com.dralato.app.game

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val database = Room.inMemoryDatabaseBuilder(context, DralatoDatabase::class.java).allowMainThreadQueries().build()
    private val repository = DralatoRepository(database)
    private val stats = StatsManager(context, AchievementManager(context))
    private val games = GameManager(repository, stats)
    private val opponent = "opponent-key"

    @Before
    fun saveOpponent() = runBlocking {
        repository.saveContact(ContactEntity(opponent, "Bo", "signature", 0L, 0L))
    }

    @After
    fun close() = database.close()

    @Test
    fun aWinAndThenALossAreRecorded() = runBlocking {
        val (id, challenge) = games.createChallenge("TIC_TAC_TOE", opponent)
        assertEquals("GAME-CHALLENGE|$id|TIC_TAC_TOE", challenge)
        assertTrue(games.handleGameMessage("GAME-ACCEPT|$id", opponent))
        // We are X and take the top row.
        assertEquals("GAME-MOVE|$id|1|0", games.makeMove(id, "0"))
        games.handleGameMessage("GAME-MOVE|$id|2|3", opponent)
        games.makeMove(id, "1")
        games.handleGameMessage("GAME-MOVE|$id|4|4", opponent)
        games.makeMove(id, "2")
        assertEquals(listOf(1L, 1L, 1L), listOf(StatKey.GAMES_PLAYED, StatKey.GAMES_WON, StatKey.GAME_WIN_STREAK).map(stats::get))

        // Challenged by the opponent, who is X and takes the top row.
        games.handleGameMessage("GAME-CHALLENGE|g2|TIC_TAC_TOE", opponent)
        assertEquals("GAME-ACCEPT|g2", games.acceptChallenge("g2"))
        games.handleGameMessage("GAME-MOVE|g2|1|0", opponent)
        games.makeMove("g2", "3")
        games.handleGameMessage("GAME-MOVE|g2|3|1", opponent)
        games.makeMove("g2", "4")
        games.handleGameMessage("GAME-MOVE|g2|5|2", opponent)

        assertEquals("LOSS", repository.getGame("g2")!!.result)
        assertEquals(listOf(2L, 1L, 0L, 1L),
            listOf(StatKey.GAMES_PLAYED, StatKey.GAMES_LOST, StatKey.GAME_WIN_STREAK, StatKey.GAME_BEST_WIN_STREAK).map(stats::get))
    }

    @Test
    fun aForfeitCountsAsALossAndTheOpponentsAsAWin() = runBlocking {
        val (mine, _) = games.createChallenge("TIC_TAC_TOE", opponent)
        games.handleGameMessage("GAME-ACCEPT|$mine", opponent)
        assertEquals("GAME-FORFEIT|$mine", games.forfeit(mine))
        val (theirs, _) = games.createChallenge("TIC_TAC_TOE", opponent)
        games.handleGameMessage("GAME-ACCEPT|$theirs", opponent)
        games.handleGameMessage("GAME-FORFEIT|$theirs", opponent)
        assertEquals(listOf(2L, 1L, 1L), listOf(StatKey.GAMES_PLAYED, StatKey.GAMES_LOST, StatKey.GAMES_WON).map(stats::get))
    }

    @Test
    fun anExtraTurnKeepsTheTurnAndSendsTheBatchedMovesAtOnce() = runBlocking {
        val board = DotsAndLinesGame.STANDARD
        val (id, _) = games.createChallenge("DOTS_AND_LINES", opponent)
        games.handleGameMessage("GAME-ACCEPT|$id", opponent)
        games.makeMove(id, board.hEdgeIndex(0, 0).toString())
        games.handleGameMessage("GAME-MOVE|$id|2|${board.hEdgeIndex(1, 0)}", opponent)
        games.makeMove(id, board.hEdgeIndex(3, 2).toString())
        games.handleGameMessage("GAME-MOVE|$id|4|${board.vEdgeIndex(0, 0)}", opponent)

        // The fourth side of the top-left box: our turn goes on.
        assertNull(games.makeMove(id, board.vEdgeIndex(0, 1).toString()))
        assertEquals("LOCAL", repository.getGame(id)!!.currentTurn)
        val sent = games.makeMove(id, board.hEdgeIndex(3, 0).toString())
        assertEquals("GAME-MOVE|$id|6|${board.vEdgeIndex(0, 1)},${board.hEdgeIndex(3, 0)}", sent)

        // A repeated move number and a message from a stranger change nothing.
        val before = repository.getGame(id)
        assertTrue(games.handleGameMessage("GAME-MOVE|$id|4|${board.vEdgeIndex(2, 3)}", opponent))
        assertTrue(games.handleGameMessage("GAME-MOVE|$id|7|${board.vEdgeIndex(2, 3)}", "stranger"))
        assertTrue(games.handleGameMessage("GAME-FORFEIT|$id", "stranger"))
        assertEquals(before, repository.getGame(id))
    }

    @Test
    fun onlyTheChallengerCancelsAndOnlyAfterAnHourAndExpiryIsCounted() = runBlocking {
        val hourAgo = System.currentTimeMillis() - GameManager.CANCEL_CHALLENGE_DELAY_MS - 1_000
        val (sent, _) = games.createChallenge("TIC_TAC_TOE", opponent)
        games.handleGameMessage("GAME-CHALLENGE|received|TIC_TAC_TOE", opponent)
        assertNull(games.cancelChallenge(sent))

        repository.updateGame(repository.getGame(sent)!!.copy(createdAt = hourAgo))
        repository.updateGame(repository.getGame("received")!!.copy(createdAt = hourAgo, expiresAt = hourAgo))
        assertNull(games.cancelChallenge("received"))
        assertEquals("GAME-DECLINE|$sent", games.cancelChallenge(sent))

        games.expireTimedOutGames()
        assertEquals(1L, stats.get(StatKey.GAMES_EXPIRED))
    }
}
