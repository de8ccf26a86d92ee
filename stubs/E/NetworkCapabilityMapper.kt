// Stand-in for a connectivity plugin's mapper under its short name: network capabilities to the
// connection types that the Dart side knows.
package E

import android.net.NetworkCapabilities

object NetworkCapabilityMapper {
    private val TRANSPORTS = listOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth"
    )

    /** "none" for null capabilities or no known transport. */
    @JvmStatic
    fun map(capabilities: NetworkCapabilities?): List<String> =
        TRANSPORTS.filter { capabilities?.hasTransport(it.first) == true }.map { it.second }.ifEmpty { listOf("none") }
}
