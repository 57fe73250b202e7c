package com.dralato.app.ui

import androidx.compose.animation.a_2
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButtonKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Lambda

/**
 * Content of the group chat bottom bar: a column holding an optional length banner, an optional
 * heartbeat warning and the input row. Every delegate is read during composition, so a change to
 * any of them recomposes this block.
 */
internal class GroupChatScreenInputBar(
    private val messageTextDelegate: MutableState<String>,
    private val isHeartbeatExpiredDelegate: MutableState<Boolean>,
    private val viewModel: DralatoViewModel,
    private val groupPublicKey: String,
    private val isBurnMessageDelegate: MutableState<Boolean>,
    private val onSendMessage: Function2<*, *, *>,
    private val isOutboxFullDelegate: State<Boolean>,
    private val sendGenerationDelegate: MutableIntState,
) : Lambda<Unit>(2), (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        // Bits 0 to 3 of the change mask carry the parent's change flags; when they equal 2
        // nothing changed and the previous output can be reused.
        if ((i and 11) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1122523804,
                i,
                -1,
                "com.dralato.app.ui.GroupChatScreen.<anonymous>.<anonymous> (GroupChatScreen.kt:209)",
            )
        }
        val modifier = Modifier.fillMaxWidth()
        val messageTextDelegate = messageTextDelegate
        val isHeartbeatExpiredDelegate = isHeartbeatExpiredDelegate
        val viewModel = viewModel
        val groupPublicKey = groupPublicKey
        val isBurnMessageDelegate = isBurnMessageDelegate
        val onSendMessage = onSendMessage
        val isOutboxFullDelegate = isOutboxFullDelegate
        val sendGenerationDelegate = sendGenerationDelegate
        // Opens the Column's group; the matching close is handled by the helper calls after the
        // row, so groups opened here must stay balanced with them.
        composer.startReplaceableGroup(-483455358)
        val arrangement = Arrangement
        val top = arrangement.getTop()
        val alignment = Alignment
        val maybeCache =
            a_2.i(alignment, top, composer, 0, -1323940314)
        val density = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val compositionLocalMap = composer.getCurrentCompositionLocalMap()
        val factory = ComposeUiNode.Companion.getConstructor()
        val materializerOf = LayoutKt.modifierMaterializerOf(modifier)
        // A node can only be emitted under a UI applier; anything else is rejected before the node
        // is created.
        if (composer.getApplier() == null) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // On first composition the layout node is built; on recomposition the existing node is
        // reused.
        if (composer.getInserting()) {
            composer.createNode(factory)
        } else {
            composer.useNode()
        }
        val materialized =
            Updater.constructor_impl(composer)
        val maybeCache2 =
            a_2.r(ComposeUiNode.Companion, materialized, maybeCache, materialized, compositionLocalMap)
        // The composite key hash is stored again only when it differs from the remembered value,
        // which avoids writing to the slot table on every pass.
        if (composer.getInserting() || !Intrinsics.areEqual(
                composer.rememberedValue(),
                Integer.valueOf(density),
            )
        ) {
            a_2.t(density, composer, density, maybeCache2)
        }
        a_2.u(
            0,
            materializerOf,
            SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)),
            composer,
            2058660585,
        )
        val columnScopeInstance = ColumnScopeInstance.INSTANCE
        // The length is measured once per composition and reused for the banner, the error flag on
        // the field and the send rule, so all three agree on the same value.
        val lengthOfActiveDraft = GroupChatScreenLambda14(messageTextDelegate).length
        // Hard limit on draft length; with 500 the banner appears above 400 characters.
        val maxMessageCharacters = 500
        composer.startReplaceableGroup(-498593495)
        // Length banner shows once the draft passes 80% of the limit
        if (lengthOfActiveDraft > maxMessageCharacters * 0.8f) {
            // Above the limit the banner uses the error colour; between 80% and 100% it uses the
            // tertiary colour as a warning.
            val runtimeColor = if (lengthOfActiveDraft > maxMessageCharacters) {
                // Each colour branch gets its own replaceable group, so switching between branches
                // keeps the slot table consistent.
                composer.startReplaceableGroup(-498593302)
                val errorContainer = MaterialTheme.INSTANCE.getColorScheme(
                    composer,
                    MaterialTheme.`$stable`,
                ).getErrorContainer_0d7_KjU()
                composer.endReplaceableGroup()
                errorContainer
            } else {
                composer.startReplaceableGroup(-498593196)
                val tertiaryContainer = MaterialTheme.INSTANCE.getColorScheme(
                    composer,
                    MaterialTheme.`$stable`,
                ).getTertiaryContainer_0d7_KjU()
                composer.endReplaceableGroup()
                tertiaryContainer
            }
            SurfaceKt.Surface_T9BRK9s(
                Modifier.fillMaxWidth(),
                null,
                runtimeColor,
                0L,
                0f,
                0f,
                null,
                ComposableLambdaKt.composableLambda(
                    composer,
                    1894036336,
                    true,
                    GroupChatScreenSurfaceText(lengthOfActiveDraft, maxMessageCharacters),
                ),
                composer,
                12582918,
                122,
            )
        }
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-498592225)
        // While the heartbeat is expired a fixed error banner is shown, and sending is also
        // disabled further down.
        if (GroupChatScreenLambda3(isHeartbeatExpiredDelegate)) {
            SurfaceKt.Surface_T9BRK9s(
                Modifier.fillMaxWidth(),
                null,
                MaterialTheme.INSTANCE.getColorScheme(
                    composer,
                    MaterialTheme.`$stable`,
                ).getErrorContainer_0d7_KjU(),
                0L,
                0f,
                0f,
                null,
                `ComposableSingletons$GroupChatScreenKt`.INSTANCE.`getLambda_2$app_release`(),
                composer,
                12582918,
                122,
            )
        }
        composer.endReplaceableGroup()
        // The row aligns to the bottom, so the send button stays at the base of a text field that
        // grows over several lines.
        val verticalAlignment = Alignment.Companion.getBottom()
        composer.startReplaceableGroup(693286680)
        val maybeCache3 = androidx.compose.material3.a_2.j(
            arrangement,
            verticalAlignment,
            composer,
            48,
            -1323940314,
        )
        val density2 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val compositionLocalMap2 = composer.getCurrentCompositionLocalMap()
        val factory2 = ComposeUiNode.Companion.getConstructor()
        val materializerOf2 = LayoutKt.modifierMaterializerOf(
            PaddingKt.padding_3ABfNKs(Modifier.fillMaxWidth(), Dp.constructor_impl(8f)),
        )
        if (composer.getApplier() == null) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.getInserting()) {
            composer.createNode(factory2)
        } else {
            composer.useNode()
        }
        val materialized2 =
            Updater.constructor_impl(composer)
        val maybeCache4 =
            a_2.r(ComposeUiNode.Companion, materialized2, maybeCache3, materialized2, compositionLocalMap2)
        if (composer.getInserting() || !Intrinsics.areEqual(
                composer.rememberedValue(),
                Integer.valueOf(density2),
            )
        ) {
            a_2.t(density2, composer, density2, maybeCache4)
        }
        a_2.u(
            0,
            materializerOf2,
            SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)),
            composer,
            2058660585,
        )
        val rowScopeInstance = RowScopeInstance.INSTANCE
        // Edits go through the view model along with the group key, not only into the local state,
        // so draft handling is tied to this group.
        OutlinedTextFieldKt.OutlinedTextField(
            GroupChatScreenLambda14(messageTextDelegate),
            GroupChatScreenOnValueChange(viewModel, groupPublicKey, messageTextDelegate),
            RowScope.`weight$default`(rowScopeInstance, Modifier, 1f, false, 2, null),
            false,
            false,
            null,
            null,
            `ComposableSingletons$GroupChatScreenKt`.INSTANCE.`getLambda_3$app_release`(),
            null,
            ComposableLambdaKt.composableLambda(
                composer,
                -720982997,
                true,
                GroupChatScreenTrailingIcon(isBurnMessageDelegate),
            ),
            null,
            null,
            null,
            lengthOfActiveDraft > maxMessageCharacters,
            null,
            null,
            null,
            false,
            6,
            1,
            null,
            null,
            null,
            composer,
            817889280,
            905969664,
            0,
            7593336,
        )
        SpacerKt.Spacer(
            SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(8f)),
            composer,
            6,
        )
        // Sending needs a non-blank draft within the limit, room in the outbox and a live heartbeat
        IconButtonKt.IconButton(
            GroupChatScreenSendClick(
                lengthOfActiveDraft,
                maxMessageCharacters,
                onSendMessage,
                viewModel,
                groupPublicKey,
                messageTextDelegate,
                isOutboxFullDelegate,
                isHeartbeatExpiredDelegate,
                isBurnMessageDelegate,
                sendGenerationDelegate,
            ),
            null,
            !GroupChatScreenLambda14(messageTextDelegate).isBlank() && lengthOfActiveDraft <= maxMessageCharacters &&
                !GroupChatScreenLambda1(isOutboxFullDelegate) &&
                !GroupChatScreenLambda3(isHeartbeatExpiredDelegate),
            null,
            null,
            `ComposableSingletons$GroupChatScreenKt`.INSTANCE.`getLambda_4$app_release`(),
            composer,
            196608,
            26,
        )
        // Closes the trace section opened at the start, but only while a trace is in progress.
        if (androidx.compose.material3.a_2.y(composer)) {
            ComposerKt.traceEventEnd()
        }
    }
}
