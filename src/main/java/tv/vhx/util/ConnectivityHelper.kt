/*
 * Keeps one process-wide reading of connectivity. update() classifies the active network and
 * pushes the result to a StateFlow for online state and to a LiveData for connection type. init()
 * takes the first reading and registers one network callback whose events each rerun update().
 * Before init, isOnline holds true and the LiveData has no value. hasNetworkAccess and
 * isWifiOrNetworkNotMetered ask the system afresh on each call.
 */
package tv.vhx.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tv.vhx.VHXApplication
import tv.vhx.util.connectivity.NetworkHelper

/**
 * Watches the device's network: whether it is online and over what kind of connection.
 */
object ConnectivityHelper {

    enum class ConnectionType { NONE, WIFI, CELLULAR, OTHER }

    private val connectivityManager: ConnectivityManager?
        get() = VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val _connectionTypeLiveData = MutableLiveData<ConnectionType>()
    val connectionTypeLiveData: LiveData<ConnectionType> get() = _connectionTypeLiveData

    private val _isOnline = MutableStateFlow(true)
    val isOnline: StateFlow<Boolean> get() = _isOnline

    private var registered = false

    val hasNetworkAccess: Boolean get() = currentType() != ConnectionType.NONE

    /** Wi-Fi, or any network the system says is not metered. */
    fun isWifiOrNetworkNotMetered(): Boolean {
        val capabilities = capabilities() ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Starts following network changes; later calls do nothing. */
    fun init() {
        if (registered) return
        // The flag is set before registering, so a registration that throws is not retried on a
        // later call.
        registered = true
        update()
        // A failing registerNetworkCallback is swallowed, and the reading from update() above
        // still stands.
        runCatching {
            connectivityManager?.registerNetworkCallback(NetworkRequest.Builder().build(), object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = update()
                override fun onLost(network: Network) = update()
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = update()
            })
        }
    }

    @Composable
    fun isOnlineAsState(): State<Boolean> {
        // On every recomposition after the first, init costs only one flag check.
        init()
        return isOnline.collectAsState()
    }

    private fun update() {
        val type = currentType()
        _isOnline.value = type != ConnectionType.NONE
        // postValue lets updates from the callback's thread reach the LiveData, while the
        // StateFlow value is set directly.
        _connectionTypeLiveData.postValue(type)
    }

    private fun capabilities(): NetworkCapabilities? =
        connectivityManager?.let { manager -> manager.activeNetwork?.let { manager.getNetworkCapabilities(it) } }

    private fun currentType(): ConnectionType {
        // With no capabilities for an active network, the NetworkHelper check decides between
        // OTHER and NONE.
        val capabilities = capabilities() ?: return if (NetworkHelper.isNetworkAvailable(VHXApplication.context)) ConnectionType.OTHER else ConnectionType.NONE
        return when {
            // Wi-Fi is checked before cellular, so a network with both transports counts as WIFI.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.CELLULAR
            else -> ConnectionType.OTHER
        }
    }
}
