/*
 * Supplies a transition for Int-keyed animated content in which the new content fades in while the
 * old content fades out at the same time.
 */
package com.dralato.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

internal val tipContentTransform: AnimatedContentTransitionScope<Int>.() -> ContentTransform = {
            fadeIn() togetherWith fadeOut()
        }
