package aero

/**
 * One sample of NanoCore's cumulative counters, as parsed from getStats.
 */
data class CoreStatsSnapshot(
    val dnsQ: Long,
    val compassCN: Long,
    val compassPxy: Long,
    val tcpFwd: Long,
    val dialErr: Long,
)
