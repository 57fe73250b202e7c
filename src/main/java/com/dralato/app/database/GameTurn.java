package com.dralato.app.database;

import o1.a_2;

/**
 * Game turn enum.
 */
public enum GameTurn {
   /**
    * Whose move is next; the DAO matches 'LOCAL' by name.
    */
   LOCAL,
   REMOTE;

   private static final g1.a_2 $ENTRIES = a_2.i(values());

   public static g1.a_2 getEntries() {
      return $ENTRIES;
   }
}
