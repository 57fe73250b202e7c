/*
 * Holds seven composable lambdas for the contact profile screen as object fields, so each is
 * wrapped once and the same instance is reused on every composition.
 */
package com.dralato.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsContactProfileScreen {
  /**
   * Passing false makes the instance untracked, so it records no scopes to invalidate when its
   * block is updated.
   */
  internal val lambda1: Function2<Composer, Int, Any?> = composableLambdaInstance(-77950801, false, ContactProfileScreenLambda1)

  internal val lambda2: Function2<Composer, Int, Any?> = composableLambdaInstance(-4051510, false, ContactProfileScreenLambda2)

  internal val lambda3: Function2<Composer, Int, Any?> = composableLambdaInstance(-1404942999, false, ContactProfileScreenLambda3)

  internal val lambda4: Function2<Composer, Int, Any?> = composableLambdaInstance(2059871617, false, ContactProfileScreenLambda4)

  internal val lambda5: Function2<Composer, Int, Any?> = composableLambdaInstance(127914336, false, ContactProfileScreenLambda5)

  /**
   * This field and lambda7 take a leading argument of any type before the Composer and Int, unlike
   * lambda1 to lambda5.
   */
  internal val lambda6: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1267478220, false, ContactProfileScreenLambda6)

  internal val lambda7: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1805467486, false, ContactProfileScreenLambda7)
}
