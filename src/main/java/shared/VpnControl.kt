package shared

/**
 * What the activity reads and changes on the VPN service through the binder it binds.
 */
interface VpnControl {
    fun isRunning(): Boolean

    /** JSON {"up":…,"down":…} in bytes. */
    fun getTraffic(): String?

    /** NanoCore's counters as JSON. */
    fun getStats(): String?

    /** NanoCore's running state, node and mode as JSON. */
    fun getStatus(): String?

    /** The last maxLines of NanoCore's log as a JSON array. */
    fun getLogs(maxLines: Int): String?

    fun clearLogs()

    fun switchNode(config: String): Boolean

    fun setRoutingMode(config: String, mode: String): Boolean
}
