/*
 * Collects every Compose root view as it is created, through the global onViewCreatedCallback. It
 * then walks the roots' semantics trees to list texts and to tap nodes found by text with real
 * MotionEvents. Only roots still attached to a window count, so closed screens and dismissed
 * dialogs drop out. A new ComposeScreen replaces the callback of any earlier one, and roots
 * created before it are never seen.
 */
package com.fenvobex.pocketguard

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and taps Compose screens without a UI-test library: collects the Compose roots as they are created. */
@OptIn(InternalComposeUiApi::class)
class ComposeScreen {
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    /** Runs queued main-looper work, Choreographer frames included. */
    fun idle(ms: Long = 20) = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

    fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Walks the unmerged tree, so each text sits on its own node and is not folded into its
        // parent.
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    fun attached() = roots.filter { it.view.isAttachedToWindow }
    /**
     * Content descriptions are included, so an icon labelled only by a description can still be
     * found.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text on the attached Compose roots (dialogs included). */
    fun texts(): List<String> = attached().flatMap(::nodes).flatMap { it.texts() }

    fun shows(text: String) = texts().any { text in it }

    /** A finger tap in the middle of the clickable node whose subtree shows [text]. */
    fun tap(text: String) {
        // Roots are searched newest first, so a dialog beats the screen under it. Within a root,
        // the last matching clickable node in tree order wins. Text matches by substring.
        // NoSuchElementException is thrown when nothing matches.
        val (root, node) = attached().reversed().firstNotNullOf { r ->
            nodes(r).lastOrNull { n ->
                n.config.getOrNull(SemanticsActions.OnClick) != null &&
                    (n.texts() + n.children.flatMap { c -> nodes(c) }.flatMap { c -> c.texts() }).any { text in it }
            }?.let { r to it }
        }
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        // Down, then up 50 ms later at the same point, idling after each so Compose handles the
        // press before the release.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50)) {
            val e = MotionEvent.obtain(t, at, action, c.x, c.y, 0)
            root.view.dispatchTouchEvent(e)
            e.recycle()
            idle()
        }
    }

    /**
     * The same depth-first walk as nodes(root), but starting from any node and including it.
     */
    fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
}
