/*
 * Tracks whether the network is connected and forwards changes to a controller held by weak
 * reference. setController unregisters the receiver from any context registered earlier, then
 * registers it with the new controller's context and reads the current connection state. Receiver
 * callbacks update isConnected and are passed on to the controller while it is still alive. clear
 * unregisters through the controller's context and drops both references.
 */
package com.daldario.cloud.ui.utils

import android.content.Context
import android.util.Log
import com.daldario.cloud.core.utils.network.ConnectivityReceiver
import com.daldario.cloud.core.utils.weakRef
import java.lang.ref.WeakReference

/**
 * Class for receiving network info updates related to network availability
 */
@Deprecated("Will be removed in a future release")
class NetworkConnectivityHandler(
    controller: ConnectivityController? = null,
    private val connectivityReceiver: ConnectivityReceiver = ConnectivityReceiver()
) : ConnectivityReceiver.ConnectivityListener {
    /**
     * A controller given to the constructor is only stored here; the receiver is not registered
     * until setController is called.
     */
    private var controller: WeakReference<ConnectivityController>? = controller?.weakRef()
    private var registeredContext: WeakReference<Context>? = null
    var isConnected = false
        private set

    fun setController(controller: ConnectivityController?) {
        registeredContext?.get()?.let { connectivityReceiver.unregister(it) }
        registeredContext = null
        this.controller = controller?.let {
            val context = controller.getContext()
            if (context != null) {
                connectivityReceiver.register(context, this)
                registeredContext = WeakReference(context)
                // Seeds the flag at registration, so it does not wait for the first callback.
                isConnected = connectivityReceiver.hasNetworkConnection(context)
            } //TODO else log
            controller.weakRef()
        }
    }

    override fun connectionChanged(isConnected: Boolean) {
        this.isConnected = isConnected
        controller?.get()?.connectionChanged(isConnected)
    }

    interface ConnectivityController : ConnectivityReceiver.ConnectivityListener {
        fun getContext(): Context?
    }

    fun clear() {
        controller?.get()?.let {
            val context = it.getContext()
            if (context != null) {
                connectivityReceiver.unregister(context)
            } else {
                Log.w("NetworkConnectivity", "clear: ConnectivityController holds no reference")
            }
        } ?: Log.w("NetworkConnectivity", "clear: ConnectivityController holds no reference")
        controller?.clear()
        registeredContext = null
    }
}
