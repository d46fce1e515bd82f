/*
 * Robolectric tests that drive the app through Phone and check the results. Phone taps the first
 * clickable element and answers the VPN consent dialog, while ProvisioningServer is served over
 * HTTPS. Each test checks the texts on screen, the tunnel configs held by ShadowGoBackend and the
 * key pair kept in shared preferences. A test that needs the server calls serve before its first
 * tap, and stopServer shuts it down after every test. Passing a QueueDispatcher to serve scripts
 * the replies in place of the registering dispatcher.
 */
package com.bribezo.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Stays null in tests that never call serve, so the ?. in stopServer skips the shutdown for
     * them.
     */
    private var server: MockWebServer? = null
    /**
     * JUnit builds a new instance for each test, so this map of registered keys starts empty in
     * every test.
     */
    private val provisioning = ProvisioningServer()

    @After
    fun stopServer() {
        server?.shutdown()
    }

    private fun serve(dispatcher: okhttp3.mockwebserver.Dispatcher = provisioning) {
        server = ProvisioningServer.serve(dispatcher)
    }

    private fun tunnels(phone: Phone): ShadowGoBackend {
        // Reads the activity's private backend field by reflection; the extract only yields a
        // ShadowGoBackend while Robolectric shadows GoBackend with that class.
        val field = MainActivity::class.java.getDeclaredField("backend").apply { isAccessible = true }
        return Shadow.extract(field.get(phone.activity) as GoBackend)
    }

    private fun prefs(phone: Phone) =
        phone.activity.getSharedPreferences("urban_vpn_secure_prefs", Context.MODE_PRIVATE)

    /**
     * If consent was remembered and no dialog opens, "allow" only returns a message, so this
     * helper also works for a repeat connect.
     */
    private fun connect(phone: Phone): List<String> {
        phone.command("tap")
        phone.command("allow")
        return phone.screen()
    }

    @Test
    fun launcherOpensMainScreen() {
        assertTrue(Phone().screen().containsAll(listOf("URBAN VPN", "CONNECT", "Tap to connect")))
    }

    @Test
    fun refusedConsentShowsDenied() {
        val phone = Phone()
        phone.command("tap")
        phone.command("deny")
        assertTrue(phone.screen().containsAll(listOf("VPN permission denied", "CONNECT")))
    }

    @Test
    fun connectRaisesTunnelWithServersConfig() {
        serve()
        val phone = Phone()
        assertTrue(connect(phone).containsAll(listOf("Protected • UK", "DISCONNECT")))
        // single() also asserts that exactly one tunnel is up.
        val config = tunnels(phone).up.values.single()
        val publicKey = prefs(phone).getString("wireguard_public_key", null)
        assertEquals(provisioning.addresses[publicKey], config.`interface`.addresses.single().toString())
        val peer = config.peers.single()
        assertEquals(provisioning.keyPair.publicKey, peer.publicKey)
        assertEquals("provisioning.example:51820", peer.endpoint.get().toString())
    }

    @Test
    fun disconnectBringsTunnelDown() {
        serve()
        val phone = Phone()
        connect(phone)
        phone.command("tap")
        assertTrue(phone.screen().containsAll(listOf("Tap to connect", "CONNECT")))
        assertTrue(tunnels(phone).up.isEmpty())
    }

    @Test
    fun keyPairIsStoredAndReusedOrReplacedWhole() {
        serve()
        val phone = Phone()
        connect(phone)
        // Snapshot of every stored preference after the first connect, to compare with later ones.
        val stored = prefs(phone).all
        phone.command("tap")
        // Consent is remembered, so the second connect needs no dialog.
        assertTrue(phone.command("tap").contains("Protected • UK"))
        assertEquals(stored, prefs(phone).all)
        // The reused key was posted again, and getOrPut gave back its old address without adding
        // an entry.
        assertEquals(1, provisioning.addresses.size)

        phone.command("tap")
        // Only the public key is removed; commit writes synchronously, so the next tap already
        // sees the gap and must make a whole new pair.
        prefs(phone).edit().remove("wireguard_public_key").commit()
        phone.command("tap")
        val replaced = prefs(phone).all
        assertNotEquals(stored["wireguard_private_key"], replaced["wireguard_private_key"])
        // Both public keys reached the server, so its map holds exactly these two keys.
        assertEquals(provisioning.addresses.keys, setOf(stored, replaced).map { it["wireguard_public_key"] }.toSet())
    }

    @Test
    fun registrationFailures() {
        // One scripted 500 reply; any later request finds the queue empty.
        serve(QueueDispatcher().apply { enqueueResponse(MockResponse().setResponseCode(500).setBody("{}")) })
        val phone = Phone()
        assertTrue(connect(phone).contains("Server registration failed"))
        // With the server gone, the second attempt cannot connect at all, yet the same message is
        // expected as for the 500 reply.
        server!!.shutdown()
        phone.command("tap")
        assertTrue(phone.screen().contains("Server registration failed"))
    }

    @Test
    fun replyWithoutEndpointFailsConnection() {
        serve(QueueDispatcher().apply {
            // The reply has an address and key but no endpoint, which must end in a connection
            // failure rather than a registration failure.
            enqueueResponse(MockResponse().setBody("""{"address":"10.8.0.2/32","server_public_key":"${provisioning.keyPair.publicKey.toBase64()}"}"""))
        })
        assertTrue(connect(Phone()).contains("Connection failed"))
    }
}
