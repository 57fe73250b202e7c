/*
 * Returns a game session's sessionId, typed Any so it fits key-selector parameters.
 */
package com.dralato.app.ui

import com.dralato.app.database.GameSessionEntity

internal object SessionIdSelector : (GameSessionEntity) -> Any {
    override fun invoke(session: GameSessionEntity): Any = session.sessionId
}
