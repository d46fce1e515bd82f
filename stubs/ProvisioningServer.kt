// Stand-in for the provisioning server behind https://provisioning.example/register, which can't
// be had here: it registers WireGuard public keys and gives each its own tunnel address. The JVM's
// hosts file (stubs/hosts) points provisioning.example at this machine.
package com.bribezo.vpn

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class ProvisioningServer : Dispatcher() {
    val keyPair = KeyPair()

    /** The tunnel address of each registered public key, from the pool 10.8.0.2 to 10.8.0.254. */
    val addresses = HashMap<String, String>()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/register") {
            return MockResponse().setResponseCode(404)
        }
        val publicKey = try {
            Key.fromBase64(JSONObject(request.body.readUtf8()).getString("public_key")).toBase64()
        } catch (e: Exception) {
            return MockResponse().setResponseCode(400)
        }
        val address = addresses.getOrPut(publicKey) {
            if (addresses.size > 252) return MockResponse().setResponseCode(503)
            "10.8.0.${addresses.size + 2}/32"
        }
        val reply = JSONObject()
            .put("address", address)
            .put("server_public_key", keyPair.publicKey.toBase64())
            .put("endpoint", "$HOST:$WIREGUARD_PORT")
            .put("dns", "1.1.1.1")
            .put("allowed_ips", "0.0.0.0/0")
            .put("persistent_keepalive", 25)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    companion object {
        const val HOST = "provisioning.example"
        const val WIREGUARD_PORT = 51820
        private const val TRUST_STORE_PASSWORD = "provisioning"

        /**
         * Serves [dispatcher] over HTTPS on port 443 of the address that HOST resolves to, under a
         * new certificate for HOST that the JVM's trust store then holds.
         */
        fun serve(dispatcher: Dispatcher): MockWebServer {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
            val trustStore = File.createTempFile("provisioning", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").run {
                load(null, null)
                setCertificateEntry(HOST, certificate.certificate)
                trustStore.outputStream().use { store(it, TRUST_STORE_PASSWORD.toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            return MockWebServer().apply {
                val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
                useHttps(handshake.sslSocketFactory(), false)
                this.dispatcher = dispatcher
                start(InetAddress.getByName(HOST), 443)
            }
        }
    }
}
