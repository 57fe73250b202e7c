/*
 * Lists the six session states; the GameDao_Impl queries compare the status column against these
 * names as text.
 */
package com.dralato.app.database;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Game status enum.
 */
public enum GameStatus {
   PENDING,
   ACTIVE,
   COMPLETED,
   EXPIRED,
   DECLINED,
   FORFEIT;

   private static final EnumEntries<GameStatus> entries = EnumEntriesKt.enumEntries(values());

   public static EnumEntries<GameStatus> getEntries() {
      return entries;
   }
}
