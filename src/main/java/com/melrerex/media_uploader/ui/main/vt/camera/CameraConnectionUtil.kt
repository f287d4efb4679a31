/*
 * Manages the phone's link to a camera's own wifi network and reports connectivity through three
 * relays. register() sets up a default-network callback that feeds internetRelay, a wifi callback
 * that feeds cameraWiFiRelay and binds the process to the camera network on Q and later, and a
 * receiver that publishes the current SSID. connectToCamera() must come after register(), since
 * both connect paths hand the wifi callback to requestNetwork. disconnect() drops the camera
 * network and waits for internet to return, while unregister() tears everything down and resets
 * the camera relays.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Completable
import io.reactivex.Single
import timber.log.Timber
import java.util.concurrent.TimeUnit

class CameraConnectionUtil(context: Context) {

    /**
     * Kept as given and used to register and unregister the wifi state receiver, so the same
     * context serves both calls.
     */
    private val appContext = context
    private val connectivityManager = context.applicationContext.getSystemService(
        Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = context.applicationContext.getSystemService(
        Context.WIFI_SERVICE) as WifiManager

    private var defaultNetworkCallback: NetworkCallback? = null
    private var wifiCallback: NetworkCallback? = null
    private var wifiStateReceiver: BroadcastReceiver? = null

    /**
     * Id returned by addNetwork on the pre-Q path; only that path sets it, and disconnectWifi uses
     * it to disable and remove the saved network.
     */
    private var networkId: Int? = null

    // Whether the device has internet connectivity
    private val internetRelay = BehaviorRelay.createDefault(false)
    // Whether the device is connected to the camera's wifi network
    private val cameraWiFiRelay = BehaviorRelay.createDefault(false)
    // The SSID of the wifi network that we are connected to or empty string if not connected
    private val ssidRelay = BehaviorRelay.createDefault("")

    fun getInternetRelay(): BehaviorRelay<Boolean> {
        return internetRelay
    }

    val cameraWifiRelay: BehaviorRelay<Boolean>
        get() = cameraWiFiRelay

    val wiFiNameRelay: BehaviorRelay<String>
        get() = ssidRelay

    /**
     * On Q and later the wifi callback result decides; earlier versions test the broadcast-fed
     * SSID against the camera pattern instead. The !! holds because the relay is created with a
     * default value.
     */
    val isConnected: Boolean get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cameraWiFiRelay.value!!
        } else {
            isCameraSsid(ssidRelay.value)
        }
    }

    fun getCameraSsid(serialNumber: String): String {
        return "THETA$serialNumber.OSC"
    }

    @Suppress("DEPRECATION")
    fun getConnectedSsid(): String? {
        // Returns an SSID only when the supplicant reports a completed association, so a network
        // that is still authenticating reads as null.
        val wifiInfo = wifiManager.connectionInfo
        return if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            parseSsid(wifiInfo.ssid)
        } else {
            null
        }
    }

    private fun parseSsid(ssid: String): String? {
        val sanitizedSsid = ssid.trim()

        // An unknown or blank SSID maps to null so callers see one "not connected" value;
        // otherwise the surrounding double quotes the platform adds are stripped.
        return if (sanitizedSsid == "<unknown ssid>" || sanitizedSsid == "") {
            null
        } else {
            ssid.trim('"')
        }
    }

    fun isCameraSsid(ssid: String?): Boolean {
        val pattern = Regex("THETA[A-Z0-9]+.OSC")
        return pattern.matches(ssid ?: "")
    }

    private fun connectWithSpecifier(ssid: String, password: String) {
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        // Internet capability is removed because the camera network provides none; results go to
        // wifiCallback, which must already exist from register().
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        connectivityManager.requestNetwork(request, wifiCallback!!)
    }

    @Suppress("DEPRECATION")
    private fun connectLegacy(ssid: String, password: String) {
        val defaultNetworkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // This request only lets wifiCallback track a wifi network without internet; the actual
        // join happens through the saved configuration below.
        connectivityManager.requestNetwork(defaultNetworkRequest, wifiCallback!!)

        val config = WifiConfiguration().apply {
            SSID = "\"%s\"".format(ssid)
            preSharedKey = "\"%s\"".format(password)
        }

        networkId = wifiManager.addNetwork(config)
        wifiManager.enableNetwork(networkId!!, true)
    }

    fun connectToCamera(serialNumber: String) {
        val ssid = getCameraSsid(serialNumber)
        // The password is the serial number minus its first two characters, for example AB1234
        // gives 1234; a serial shorter than two characters throws.
        val password = serialNumber.substring(2)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWithSpecifier(ssid, password)
        } else {
            connectLegacy(ssid, password)
        }
    }

    @Suppress("DEPRECATION")
    fun disconnectWifi() {
        Timber.d("disconnectWiFi()")

        val ssid = getConnectedSsid()
        // Acts only while the current SSID looks like a camera network, so on any other network
        // this call does nothing.
        if (isCameraSsid(ssid)) {
            wifiCallback?.let {
                try {
                    // unregisterNetworkCallback throws IllegalArgumentException for a callback
                    // that is not registered, as when no connect call was made; that case is
                    // ignored.
                    connectivityManager.unregisterNetworkCallback(it)
                } catch (e: IllegalArgumentException) {
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectivityManager.bindProcessToNetwork(null)
            } else {
                networkId?.let {
                    // Disables and removes the saved camera network, then reconnect lets the
                    // device rejoin another saved network.
                    wifiManager.disableNetwork(it)
                    wifiManager.removeNetwork(it)
                    wifiManager.reconnect()
                }
            }
        }
    }

    fun disconnect(): Completable {
        Timber.d("disconnect()")

        // Completes on the first true internet value; because a BehaviorRelay replays its latest
        // value, this completes at once if internet is already up.
        val stateComplete = getInternetRelay()
            .distinctUntilChanged()
            .filter(TruthyFilter)
            .firstOrError()
            .toCompletable()

        // Runs disconnectWifi when subscribed, turning any exception into an error, then waits for
        // stateComplete; the whole chain fails with a timeout error if internet has not returned
        // within one minute.
        return Completable
            .create {
                try {

                    disconnectWifi()

                    it.onComplete()
                } catch (e: Exception) {
                    it.onError(e)
                }
            }
            .andThen(stateComplete)
            .timeout(1, TimeUnit.MINUTES)
    }

    fun monitorCameraReadiness(): Completable {
        Timber.d("monitorCameraReadiness()")

        // Fetches the serial number from the camera, waits one second after success and
        // resubscribes on errors within RetryHandler's budget, so the Completable finishes only
        // once the camera answers with a non-blank serial.
        return Single
            .create(SerialNumberSource)
            .delay(1, TimeUnit.SECONDS)
            .retryWhen(RetryHandler)
            .flatMapCompletable(SerialNumberLogger)
    }

    fun register() {
        Timber.d("register()")
        // Each callback and the receiver is created only while its field is null, so repeated
        // register() calls do not register anything twice.
        if (defaultNetworkCallback == null) {
            defaultNetworkCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val networkCapabilities =
                        connectivityManager.getNetworkCapabilities(network) ?: return
                    internetRelay.accept(
                        networkCapabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET
                        )
                    )
                }

                override fun onLost(network: Network) {
                    internetRelay.accept(false)
                }

                override fun onUnavailable() {
                    internetRelay.accept(false)
                }
            }

            connectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback!!)
        }

        // This callback is only created here; it becomes active when connectToCamera passes it to
        // requestNetwork.
        if (wifiCallback == null) {
            wifiCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Q and later the process is bound to the camera network so its traffic
                        // goes there even though that network has no internet.
                        connectivityManager.bindProcessToNetwork(network)
                    }
                    cameraWiFiRelay.accept(true)
                }

                override fun onLost(network: Network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        connectivityManager.bindProcessToNetwork(null)
                    }
                    cameraWiFiRelay.accept(false)
                }

                override fun onUnavailable() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        connectivityManager.bindProcessToNetwork(null)
                    }
                    cameraWiFiRelay.accept(false)
                }
            }
        }

        if (wifiStateReceiver == null) {
            wifiStateReceiver = object: BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {

                    val wifiInfo = wifiManager.connectionInfo
                    if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
                        ssidRelay.accept(parseSsid(wifiInfo.ssid) ?: "")
                    } else {
                        ssidRelay.accept("")
                    }
                }
            }

            val intentFilter = IntentFilter().apply {
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            }

            appContext.registerReceiver(wifiStateReceiver, intentFilter)
        }
    }

    fun disconnectAndUnregister() {
        disconnectWifi()
        unregister()
    }

    fun unregister() {
        Timber.d("unregister()")
        wifiCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: IllegalArgumentException) {
            }
        }
        wifiCallback = null

        defaultNetworkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: IllegalArgumentException) {
            }
        }
        defaultNetworkCallback = null

        try {
            appContext.unregisterReceiver(wifiStateReceiver)
        } catch (e: IllegalArgumentException) {
        }

        // Reset so that isConnected reads false after unregistering, and the next camera network
        // reaches the controllers as a new true.
        ssidRelay.accept("")
        cameraWiFiRelay.accept(false)
        wifiStateReceiver = null
    }
}
