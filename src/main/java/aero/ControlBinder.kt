package aero

import android.os.Binder
import com.miriza.aero_client.AeroVpnService
import com.miriza.nanocore.NanoCore
import org.json.JSONObject
import shared.VpnControl

/**
 * The binder that the activity gets when it binds the service: reads go to NanoCore, profile
 * changes to the service, which rebuilds NanoCore's config.
 */
class ControlBinder(private val service: AeroVpnService) : Binder(), VpnControl {

    override fun isRunning(): Boolean = NanoCore.isRunning()

    /** NanoCore's "up,down" as {"up":…,"down":…}; "{}" when it can't be read. */
    override fun getTraffic(): String {
        val parts = NanoCore.getTraffic().split(',')
        val up = parts.getOrNull(0)?.trim()?.toLongOrNull() ?: return "{}"
        val down = parts.getOrNull(1)?.trim()?.toLongOrNull() ?: return "{}"
        return JSONObject().put("up", up).put("down", down).toString()
    }

    override fun getStats(): String = NanoCore.getStats()

    override fun getStatus(): String = NanoCore.getStatus()

    override fun getLogs(maxLines: Int): String = NanoCore.getLogs(maxLines)

    override fun clearLogs() = NanoCore.clearLogs()

    override fun switchNode(config: String): Boolean = service.applySwitchNodeProfile(config)

    override fun setRoutingMode(config: String, mode: String): Boolean =
        service.applyRoutingModeProfile(config, mode)
}
