/*
 * Names whose move it is; getPendingMoveCount counts unfinished games by matching the text 'LOCAL'
 * in currentTurn.
 */
package com.dralato.app.database;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Game turn enum.
 */
public enum GameTurn {
   LOCAL,
   REMOTE;

   private static final EnumEntries<GameTurn> entries = EnumEntriesKt.enumEntries(values());

   public static EnumEntries<GameTurn> getEntries() {
      return entries;
   }
}
