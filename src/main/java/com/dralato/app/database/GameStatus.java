package com.dralato.app.database;

import o1.a_2;

/**
 * Game status enum.
 */
public enum GameStatus {
   /**
    * These names appear literally in the DAO queries: PENDING and ACTIVE are open, and the rest
    * are final.
    */
   PENDING,
   ACTIVE,
   COMPLETED,
   EXPIRED,
   DECLINED,
   FORFEIT;

   private static final g1.a_2 $ENTRIES = a_2.i(values());

   public static g1.a_2 getEntries() {
      return $ENTRIES;
   }
}
