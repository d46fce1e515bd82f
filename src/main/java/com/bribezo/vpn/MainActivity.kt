/*
 * Runs one WireGuard tunnel from a single Compose screen, where a tap on the round button either
 * connects or disconnects. Connecting follows a fixed order on an IO coroutine: it loads or
 * creates a key pair kept in shared preferences, registers the public key with a provisioning
 * endpoint, builds a WireGuard config from the JSON reply, raises the tunnel through GoBackend and
 * then checks its state. Three Compose state fields (connected, busy, statusText) are written on
 * the main thread and read by UrbanVpnScreen, so each change redraws the screen. The busy flag
 * keeps connect and disconnect runs from overlapping.
 */
package com.bribezo.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "URBANVPN"
        private const val PREFS_NAME = "urban_vpn_secure_prefs"
        private const val PRIVATE_KEY_PREF = "wireguard_private_key"
        private const val PUBLIC_KEY_PREF = "wireguard_public_key"
        private const val API_URL = "https://provisioning.example/register"
    }

    /**
     * Assigned in onCreate before setContent shows the button, so every path that reaches the
     * backend runs after it is set.
     */
    private lateinit var backend: GoBackend

    /**
     * Connect, read and write each time out after 15 seconds. A stalled provisioning call
     * therefore ends as an exception in connectVpn's catch block instead of hanging the coroutine.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * This one Tunnel instance is passed to every setState and getState call, so connect, the
     * state check and disconnect all refer to the same tunnel. State callbacks are only logged;
     * the UI is updated by connectVpn and disconnectVpn instead.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = "UrbanVPN-UK"

        override fun onStateChange(newState: Tunnel.State) {
            Log.d(TAG, "Tunnel state changed: $newState")
        }
    }

    /**
     * Compose state read inside setContent, so assigning any of these recomposes the screen. Every
     * write happens on the main thread, either in UI callbacks or inside
     * withContext(Dispatchers.Main).
     */
    private var connected by mutableStateOf(false)
    private var busy by mutableStateOf(false)
    private var statusText by mutableStateOf("Tap to connect")

    /**
     * Registered during field initialisation, before the activity starts, as
     * registerForActivityResult requires. RESULT_OK continues straight into connectVpn; any other
     * result leaves the UI idle with a denial message.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                Log.d(TAG, "VPN permission granted")
                connectVpn()
            } else {
                Log.e(TAG, "VPN permission denied")
                busy = false
                statusText = "VPN permission denied"
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "Urban VPN started")

        backend = GoBackend(applicationContext)

        setContent {
            UrbanVpnScreen(
                connected = connected,
                busy = busy,
                status = statusText,
                onButtonClick = { onMainButtonClick() }
            )
        }
    }

    /**
     * The screen already disables the click while busy, so this check is a second guard. The
     * current connected value decides the direction of the toggle.
     */
    private fun onMainButtonClick() {
        if (busy) return

        if (connected) {
            disconnectVpn()
        } else {
            requestVpnPermission()
        }
    }

    private fun requestVpnPermission() {
        if (busy) return

        Log.d(TAG, "Requesting VPN permission")

        // prepare returns an Intent only when the user still has to approve this app as a VPN;
        // null means approval already exists, so the system dialog is skipped.
        val intent = VpnService.prepare(this)

        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            Log.d(TAG, "VPN permission already granted")
            connectVpn()
        }
    }

    /**
     * Returns (private, public) as base64 strings. The stored pair is reused only when both
     * entries are non-blank; if either is missing or blank, a new pair replaces both, and the
     * server will be sent a different public key. apply() writes in the background, but the caller
     * uses the returned values, so it never waits on the disk write.
     */
    private fun getOrCreateKeyPair(): Pair<String, String> {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        val existingPrivate = prefs.getString(PRIVATE_KEY_PREF, null)
        val existingPublic = prefs.getString(PUBLIC_KEY_PREF, null)

        if (!existingPrivate.isNullOrBlank() && !existingPublic.isNullOrBlank()) {
            Log.d(TAG, "Using existing WireGuard identity")
            return existingPrivate to existingPublic
        }

        Log.d(TAG, "Generating new WireGuard identity")

        val keyPair = KeyPair()
        val privateKey = keyPair.privateKey.toBase64()
        val publicKey = keyPair.publicKey.toBase64()

        prefs.edit()
            .putString(PRIVATE_KEY_PREF, privateKey)
            .putString(PUBLIC_KEY_PREF, publicKey)
            .apply()

        return privateKey to publicKey
    }

    /**
     * Each field becomes one line of the config text built in buildConfig.
     */
    private data class ProvisioningResponse(
        val address: String,
        val serverPublicKey: String,
        val endpoint: String,
        val dns: String,
        val allowedIps: String,
        val persistentKeepalive: Int
    )

    /**
     * Blocking network call, so it must run off the main thread; connectVpn calls it on
     * Dispatchers.IO. It posts {"public_key": "<key>"} and reads the body before checking the
     * status. A reply with no body therefore fails as "Empty server response" rather than with its
     * HTTP code.
     */
    private fun provisionDevice(publicKey: String): ProvisioningResponse {
        Log.d(TAG, "Registering device with provisioning API")

        val bodyJson = JSONObject().put("public_key", publicKey)
        val body = bodyJson.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(API_URL)
            .post(body)
            .header("Accept", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val rawBody = response.body?.string()
                ?: throw Exception("Empty server response")

            Log.d(TAG, "Provisioning HTTP ${response.code}")

            // The message starts with "Provisioning", which connectVpn matches to show "Server
            // registration failed". Other errors, including the empty-body one above, show
            // "Connection failed".
            if (!response.isSuccessful) {
                throw Exception("Provisioning failed: HTTP ${response.code}")
            }

            val json = JSONObject(rawBody)

            // getString throws if a key is absent, so these three fields are required and have no
            // default.
            val address = json.getString("address")
            val serverPublicKey = json.getString("server_public_key")
            val endpoint = json.getString("endpoint")

            val dns = json.optString("dns", "1.1.1.1")
            val allowedIps = json.optString("allowed_ips", "0.0.0.0/0")
            val persistentKeepalive = json.optInt("persistent_keepalive", 25)

            Log.d(TAG, "Device provisioned with address $address")

            return ProvisioningResponse(
                address = address,
                serverPublicKey = serverPublicKey,
                endpoint = endpoint,
                dns = dns,
                allowedIps = allowedIps,
                persistentKeepalive = persistentKeepalive
            )
        }
    }

    private fun buildConfig(
        privateKey: String,
        provisioning: ProvisioningResponse
    ): Config {
        Log.d(TAG, "Building WireGuard configuration")

        // trimIndent strips the shared leading indent so every section header and key starts at
        // column zero. Values are inserted as received from the server.
        val configText = """
            [Interface]
            PrivateKey = $privateKey
            Address = ${provisioning.address}
            DNS = ${provisioning.dns}

            [Peer]
            PublicKey = ${provisioning.serverPublicKey}
            Endpoint = ${provisioning.endpoint}
            AllowedIPs = ${provisioning.allowedIps}
            PersistentKeepalive = ${provisioning.persistentKeepalive}
        """.trimIndent()

        // If a value is malformed, parsing throws, and the connect attempt ends in connectVpn's
        // catch block.
        return Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
    }

    /**
     * Ignored while busy. It marks the UI busy and disconnected before any work starts, and the
     * coroutine below resets busy on both success and failure.
     */
    private fun connectVpn() {
        if (busy) return

        busy = true
        connected = false
        statusText = "Preparing secure connection..."

        Log.d(TAG, "connectVpn() started")

        // Key loading, the HTTP call and the backend calls run here in sequence; each status
        // change is sent back to the main thread, because Compose state is only written there.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val (privateKey, publicKey) = getOrCreateKeyPair()

                withContext(Dispatchers.Main) {
                    statusText = "Registering device..."
                }

                val provisioning = provisionDevice(publicKey)

                withContext(Dispatchers.Main) {
                    statusText = "Connecting to UK..."
                }

                val config = buildConfig(privateKey, provisioning)

                Log.d(TAG, "Calling backend.setState UP")
                // The config is applied here; the caught exception is logged together with any
                // BackendException reason.
                backend.setState(tunnel, Tunnel.State.UP, config)

                Log.d(TAG, "WireGuard interface UP")

                // Give the tunnel time to come up before checking its state
                delay(1800)

                // Read after the fixed wait. Any state other than UP is turned into an exception,
                // so the user sees "Connection failed" instead of a false "Protected" status.
                val state = backend.getState(tunnel)

                if (state != Tunnel.State.UP) {
                    throw Exception("WireGuard tunnel did not start")
                }

                withContext(Dispatchers.Main) {
                    connected = true
                    busy = false
                    statusText = "Protected • UK"
                }

            } catch (e: Exception) {
                // BackendException carries a reason value, which is logged separately from the
                // stack trace.
                if (e is BackendException) {
                    Log.e(TAG, "BACKEND REASON = ${e.reason}")
                }

                Log.e(TAG, "VPN CONNECTION ERROR", e)

                withContext(Dispatchers.Main) {
                    connected = false
                    busy = false
                    // Chooses the message by text. "Provisioning failed: HTTP 500" contains
                    // "Provisioning" and shows "Server registration failed"; "WireGuard tunnel did
                    // not start" shows "Connection failed".
                    statusText =
                        if (e.message?.contains("Provisioning", ignoreCase = true) == true) {
                            "Server registration failed"
                        } else {
                            "Connection failed"
                        }
                }
            }
        }
    }

    /**
     * Both outcomes end with connected and busy set to false, so after a failed teardown the
     * button offers CONNECT again while the status reads "Disconnect failed".
     */
    private fun disconnectVpn() {
        if (busy) return

        busy = true
        statusText = "Disconnecting..."

        Log.d(TAG, "disconnectVpn() started")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A DOWN request needs no config, so null is passed.
                backend.setState(tunnel, Tunnel.State.DOWN, null)

                Log.d(TAG, "VPN disconnected successfully")

                withContext(Dispatchers.Main) {
                    connected = false
                    busy = false
                    statusText = "Tap to connect"
                }

            } catch (e: Exception) {
                Log.e(TAG, "VPN DISCONNECT ERROR", e)

                withContext(Dispatchers.Main) {
                    connected = false
                    busy = false
                    statusText = "Disconnect failed"
                }
            }
        }
    }
}

/**
 * Stateless screen: it only renders the three values it receives and reports taps through
 * onButtonClick, and the activity owns every state change.
 */
@Composable
fun UrbanVpnScreen(
    connected: Boolean,
    busy: Boolean,
    status: String,
    onButtonClick: () -> Unit
) {

    val background = Color(0xFF07090D)

    // Three-way colour choice: connected wins, busy comes next, and otherwise the idle shade is
    // used. The inner circle below follows the same order with lighter tones.
    val outerColor =
        if (connected) Color(0xFF173C29)
        else {
            if (busy) Color(0xFF292B35)
            else Color(0xFF151A22)
        }

    val innerColor =
        if (connected) Color(0xFF205D39)
        else {

            if (busy) Color(0xFF343844)
            else Color(0xFF202832)

        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(horizontal = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Spacer(modifier = Modifier.height(55.dp))

        Text(
            text = "URBAN VPN",
            color = Color.White,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )

        Text(
            text = "PRIVATE • FAST • SECURE",
            color = Color.Gray,
            fontSize = 13.sp,
            letterSpacing = 3.sp
        )

        // This spacer and the one after the status text share the leftover height equally, which
        // keeps the button and status centred between the header and the location card.
        Spacer(modifier = Modifier.weight(1f))

        // Clicks are disabled while busy, which matches the busy check in onMainButtonClick.
        Box(
            modifier = Modifier
                .size(230.dp)
                .clip(CircleShape)
                .background(outerColor)
                .clickable(enabled = !busy) {
                    onButtonClick()
                },

            contentAlignment = Alignment.Center
        ) {

            Box(
                modifier = Modifier
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(innerColor),

                contentAlignment = Alignment.Center
            ) {

                // busy is checked before connected, so during a disconnect the label reads PLEASE
                // WAIT rather than DISCONNECT.
                Text(

                    text =
                        if (busy) "PLEASE WAIT"
                        else if (connected) "DISCONNECT"
                        else "CONNECT",

                    color = Color.White,

                    fontSize =
                        if (busy) 16.sp
                        else 19.sp,

                    fontWeight = FontWeight.Bold
                )

            }

        }

        Spacer(modifier = Modifier.height(35.dp))

        // Shows statusText from the activity; it turns green only once connected is true.
        Text(

            text = status,

            color =
                if (connected) Color(0xFF70D99B)
                else Color.Gray,

            fontSize = 16.sp,

            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.weight(1f))

        // The location card holds fixed text and is not filled from the provisioning reply or the
        // endpoint.
        Column(

            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(25.dp))
                .background(Color(0xFF151820))
                .padding(24.dp),

            horizontalAlignment = Alignment.Start
        ) {

            Text(

                text = "VPN LOCATION",

                color = Color.Gray,

                fontSize = 12.sp
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(

                text = "🇬🇧  United Kingdom",

                color = Color.White,

                fontSize = 21.sp,

                fontWeight = FontWeight.Bold
            )

            Text(

                text = "London • UK-01",

                color = Color.Gray,

                fontSize = 14.sp
            )

        }

        Spacer(modifier = Modifier.height(30.dp))

        Text(

            text = "No account • No ads • Free",

            modifier = Modifier.fillMaxWidth(),

            color = Color.Gray,

            fontSize = 12.sp,

            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(20.dp))

    }

}
