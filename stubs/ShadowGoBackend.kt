// Stand-in for the WireGuard tunnel device: a Robolectric shadow of GoBackend, which needs the
// native libwg-go and a TUN device that the JVM lacks. It keeps each tunnel's state in memory (UP
// with its config, or DOWN) and tells the tunnel of each change.
package com.bribezo.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    /** The config of each tunnel that is UP, by name. */
    val up = HashMap<String, Config>()

    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = getState(tunnel)
        val target = if (state != Tunnel.State.TOGGLE) state
            else if (current == Tunnel.State.UP) Tunnel.State.DOWN
            else Tunnel.State.UP
        // Any number of tunnels can be UP here at once, whereas GoBackend keeps one and brings the
        // current one down first.
        if (target == Tunnel.State.UP) up[tunnel.name] = config!! else up.remove(tunnel.name)
        if (target != current) tunnel.onStateChange(target)
        return target
    }

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel.name in up) Tunnel.State.UP else Tunnel.State.DOWN
}
