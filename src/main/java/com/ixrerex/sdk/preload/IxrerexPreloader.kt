package com.ixrerex.sdk.preload

import android.content.Context
import com.ixrerex.commons.log.Log
import com.ixrerex.core.ServiceLocator
import com.ixrerex.core.cdn.CDNCache
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.plugins.PluginRegistryInterface
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import ixrerex.core.CdnModelLoader
import ixrerex.core.PreloadTask
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * IxrerexPreloader, the public API for preloading Ixrerex's dependencies (e. g. Machine Learning models)
 *
 * # Integration Steps
 *
 * - On startup of the app call [IxrerexPreloader.init]
 * - register a class that implements [IxrerexPreloadCallback], this will listen for the preload finishing
 * - Register an instance of this callback with [IxrerexPreloader.setCallback]
 * - Start the preloading by calling [IxrerexPreloader.preloadIfNeeded]
 */

object IxrerexPreloader {

    /**
     * SupervisorJob keeps one failed preload from cancelling the scope. cancelChildren in dispose
     * also leaves the scope usable for later launches.
     */
    private val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main) + SupervisorJob()

    internal lateinit var pluginRegistry: PluginRegistryInterface

    // Surrounding Coroutine job, cancelled on cancel()
    private var preloadingJob: Job? = null

    // Handling downloads
    private lateinit var cdnCache: CDNCache
    internal lateinit var cdnModelLoader: CdnModelLoader

    // Callback fields
    @JvmField
    internal var callback: WeakReference<IxrerexPreloadCallback>? = null
    private var counter = AtomicInteger(0)

    // Indicator if API was initialized properly
    private var isInitialized = false

    /**
     * The initialization method. Make sure to call the method before using any other function.
     *
     * @param context context used to set up the service locator and the data directory
     */
    fun init(context: Context) {
        // The public init builds the default cache in the data directory. The internal overload
        // lets a cache and loader be supplied.
        val cache = CDNCache(true).apply {
            this.directory = Environment.getDataDirectory(context)
            this.cdnDownloadListener = CdnDownloadListener()
        }

        return init(context, cache, CdnModelLoader(cache))
    }

    // Internal initialisation method taking the cache and model loader as arguments
    internal fun init(context: Context, cdnCache: CDNCache, cdnModelLoader: CdnModelLoader) {
        // The service locator must be ready before the plugin registry is looked up.
        ServiceLocator.init(context)

        this.apply {
            pluginRegistry = ServiceLocator.getServiceImplementation(PluginRegistryInterface::class.java)
            this.cdnCache = cdnCache
            this.cdnModelLoader = cdnModelLoader

            // Set last, so the guards in the public methods pass only once every lateinit field is
            // assigned.
            isInitialized = true
        }
    }

    /**
     * Set the [IxrerexPreloadCallback] to be notified about state changes
     * @param callback callback interested in changes of the preloading state
     */
    fun setCallback(callback: IxrerexPreloadCallback) {
        // Held weakly so this process-wide object does not keep the caller alive. Without a strong
        // reference elsewhere, notifications are lost.
        this.callback = WeakReference(callback)
    }

    /**
     * Start (if needed) the preload. This will asynchronously launch the preload task
     * unless one is already active.
     */
    fun preloadIfNeeded() {
        // Throw exception as this should not be ignored
        if (!isInitialized) throw IllegalStateException("init(context) must be called " +
                "before using this function")

        //skip if active
        if (preloadingJob?.isActive == true) return
        // A missing callback only logs a warning, and the preload still runs.
        if (callback?.get() == null) Log.w("IxrerexPreloader", "Preload started without callback attached!")

        // The job is kept so a second call while it is active returns early and cancel can stop
        // it.
        this.preloadingJob = mainScope.launch(block = PreloadTask())
    }

    /**
     * Cancel a started preload.
     * The callback will receive [IxrerexPreloadCallback.preloadFinished] in response.
     */
    fun cancel() {
        // Throw exception as this should not be ignored
        if (!isInitialized) throw IllegalStateException("init(context) must be called " +
                "before using this function")

        this.preloadingJob?.cancel()
        this.preloadingJob = null
        // preloadFinished is sent even when nothing was running.
        this.callback?.get()?.preloadFinished()
    }

    /**
     * Clears out all downloaded files from the device storage
     */
    fun clean() {
        // Throw exception as this should not be ignored
        if (!isInitialized) throw IllegalStateException("init(context) must be called " +
                "before using this function")

        // Removes the cache directory and everything under it. A running preload is not cancelled
        // first.
        this.cdnCache.directory.deleteRecursively()
    }

    /**
     * Resets the preloader state and cancels all running children of its scope
     */
    fun dispose() {
        // Unlike cancel, no preloadFinished is sent. init must run again before the guarded
        // methods work.
        isInitialized = false
        this.callback = null
        mainScope.coroutineContext.cancelChildren()
    }
}
