package com.dralato.app.database;

import o1.a_2;

/**
 * Possible outcomes of a game.
 */
public enum GameResult {
   /**
    * Final outcome of a game from the local player's side, stored by name in the result column.
    */
   WIN,
   LOSS,
   DRAW,
   FORFEIT_WIN,
   FORFEIT_LOSS;

   private static final g1.a_2 $ENTRIES = a_2.i(values());

   public static g1.a_2 getEntries() {
      return $ENTRIES;
   }
}
