package com.dralato.app.database;

import coroutines.Continuation;

import flow.ValueFlow;

/**
 * Methods taking a Continuation deliver their result through it. Those returning ValueFlow take
 * none.
 */
public abstract interface ContactDao {
    public abstract Object insertContact(ContactEntity contact, Continuation continuation);

    public abstract Object updateContact(ContactEntity contact, Continuation continuation);

    public abstract Object deleteContact(ContactEntity contact, Continuation continuation);

    public abstract Object deleteAllContacts(Continuation continuation);

    public abstract ValueFlow getAllContacts();

    public abstract Object getAllContactsSync(Continuation continuation);

    /**
     * Lookups and single-field updates address a contact by its publicKeyHex string, not by a
     * ContactEntity.
     */
    public abstract Object getContact(String publicKeyHex, Continuation continuation);

    public abstract ValueFlow getContactFlow(String publicKeyHex);

    public abstract Object getICEContactsSync(Continuation continuation);

    public abstract ValueFlow getBlockedContactKeysFlow();

    public abstract Object updateLastSeen(String publicKeyHex, long timestamp, Continuation continuation);

    public abstract Object updateNickname(String publicKeyHex, String nickname, Continuation continuation);

    public abstract Object setBlocked(String publicKeyHex, boolean blocked, Continuation continuation);

    public abstract Object updateNotes(String publicKeyHex, String notes, Continuation continuation);

    public abstract Object updateMuted(String publicKeyHex, boolean muted, Continuation continuation);

    public abstract Object updateIsICE(String publicKeyHex, boolean isICE, Continuation continuation);

    public abstract Object updateContactShowcase(String publicKeyHex, String showcase, Continuation continuation);

    public abstract Object getContactCount(Continuation continuation);

    public abstract ValueFlow getICEContactCount();

    public abstract Object getMutedContactCount(Continuation continuation);

    public abstract ValueFlow getICEContacts();
}
