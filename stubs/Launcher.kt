// Stand-in for the phone's own part (its launcher, the touch screen, the system's VPN consent
// dialog and the display), with Robolectric as the host: it starts the app as the phone's launcher
// does, beside the provisioning server's stand-in, prints the texts on the screen, and reads
// commands from standard input: tap, allow, deny, quit.
package com.bribezo.vpn

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The phone with the app started from its launcher. */
class Phone {
    val activity: Activity = RuntimeEnvironment.getApplication().let { app ->
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun nodes(node: SemanticsNode = root()): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    private fun root(): SemanticsNode {
        val compose = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (compose.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
    }

    /** The texts on the screen, top to bottom. */
    fun screen(): List<String> =
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /** Carries out one command, then lets the app run until it is idle; returns what to print. */
    fun command(line: String): String {
        val dialog = shadowOf(activity).peekNextStartedActivityForResult()
        when (line) {
            "tap" -> {
                if (dialog != null) return "the VPN consent dialog is open: allow or deny"
                // A tap always clicks the first node with an OnClick action in the order nodes()
                // lists them, unlike a touch screen, where any control can be touched.
                nodes().first { SemanticsActions.OnClick in it.config }
                    .config[SemanticsActions.OnClick].action!!()
            }
            "allow", "deny" -> {
                if (dialog == null) return "no VPN consent dialog is open"
                shadowOf(activity).nextStartedActivityForResult
                val allowed = line == "allow"
                // Android remembers the consent, so later connects skip the dialog.
                if (allowed) ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(
                    dialog.intent, if (allowed) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            else -> return "unknown command: $line (tap, allow, deny, quit)"
        }
        // Unlike on a phone, queued main-thread work runs only when idleFor advances the looper.
        // Each 50 ms step runs what is due, until PLEASE WAIT leaves the screen or 40 seconds
        // pass.
        val end = System.nanoTime() + Duration.ofSeconds(40).toNanos()
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        } while ("PLEASE WAIT" in screen() && System.nanoTime() < end)
        val open = shadowOf(activity).peekNextStartedActivityForResult() != null
        return screen().joinToString(" | ") + if (open) "\n(VPN consent dialog: allow or deny)" else ""
    }
}

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val server = ProvisioningServer.serve(ProvisioningServer())
        val phone = Phone()
        println(phone.screen().joinToString(" | "))
        generateSequence(::readLine).map { it.trim() }.takeWhile { it != "quit" }
            .filter { it.isNotEmpty() }.forEach { println(phone.command(it)) }
        server.shutdown()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
