package com.dralato.app.database;

import core.Unit;
import coroutines.Continuation;

/**
 * Violation records keyed by peer public key; every method is a suspend call that returns through
 * its continuation.
 */
public abstract interface PeerViolationDao {

    /**
     * Resolves to null when no row holds this key.
     */
    public abstract java.lang.Object getViolation(java.lang.String peerPublicKey,
    Continuation<? super com.dralato.app.database.PeerViolationEntity> $completion);

    public abstract java.lang.Object getAllViolations(
    Continuation<? super java.util.List<com.dralato.app.database.PeerViolationEntity>> $completion);

    /**
     * Writes the row, replacing any existing row that has the same peer public key.
     */
    public abstract java.lang.Object upsertViolation(
    com.dralato.app.database.PeerViolationEntity violation,
    Continuation<? super Unit> $completion);

    public abstract java.lang.Object deleteViolation(java.lang.String peerPublicKey,
    Continuation<? super Unit> $completion);

    public abstract java.lang.Object deleteAllViolations(
    Continuation<? super Unit> $completion);
}
