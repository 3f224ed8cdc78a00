/*
 * Test helper: reads and drives an activity's Compose screen through its semantics, the way an
 * accessibility service sees it (merged nodes), and runs the main looper so frames and effects land.
 */
package es.valbelor.bikeradar

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The screen's nodes, then those of the dialog showing over it. */
fun Activity.nodes(): List<SemanticsNode> {
    fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
    return listOfNotNull(window.decorView, dialog).mapNotNull(::root).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
}

/**
 * Ends the activity and runs what that queues: Robolectric drops the main queue between tests, and
 * a Compose dispatch dropped there leaves Compose frozen for the later tests of the same run.
 */
fun ActivityController<*>.end() {
    close()
    idle()
}

fun SemanticsNode.says(text: String) =
    config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

fun Activity.shows(text: String) = nodes().any { it.says(text) }

/** Clicks the last clickable node that shows [text], then lets the screen settle. */
fun Activity.click(text: String) {
    nodes().last { it.says(text) && SemanticsActions.OnClick in it.config }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}
