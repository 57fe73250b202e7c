/*
 * Lists the five outcomes of a game and exposes Kotlin's cached entries list through getEntries.
 */
package com.dralato.app.database;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Possible outcomes of a game.
 */
public enum GameResult {
   WIN,
   LOSS,
   DRAW,
   FORFEIT_WIN,
   FORFEIT_LOSS;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

   public static EnumEntries getEntries() {
      return entries;
   }
}
