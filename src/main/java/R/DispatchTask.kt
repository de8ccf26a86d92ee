/*
 * Runs one of several actions chosen by the integer kind, casting target to the type that action
 * needs. Kind 0 fetches a font, builds a typeface and a metadata repo from the mapped font file,
 * and then reports either the repo or the error to the requestor's callback while holding its
 * lock. Kind 1 passes the active network's mapped capabilities to the holder's callback. Kind 5
 * sends process lifecycle pause and stop events based on the owner's counters. The other kinds
 * each forward target to a single call.
 */
package R

import android.graphics.Typeface
import android.os.Trace
import android.provider.FontsContract

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.appsflyer.AFLogger

import M.EmojiMetadataRepo
import x.TypefaceCreator
import a.LoadCallback
import U1.MetadataReader
import W0.NetworkCallbackHolder
import E.NetworkCapabilityMapper
import h.ObjectPool
import d1.FontPrefetchHolder
import i1.ResourceHolder

/**
 * Each branch casts target without checking it first, so a kind that does not match the runtime
 * type of target throws ClassCastException when run is called.
 */
class DispatchTask(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Fetch the emoji font and report the result to the load callback.
                val requestor = target as EmojiFontLoader
                // With no callback registered, the fetch is skipped entirely. The later `?.` calls
                // read the callback again under the lock, so a callback that has become null by
                // then is skipped.
                synchronized(requestor.lock) {
                    if (requestor.loadCallback == null) {
                        return
                    }
                }

                try {
                    val fetchResult = requestor.fetchFonts()
                    val statusCode = fetchResult.statusCode
                    if (statusCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized(requestor.lock) {}
                    }
                    // Any status but RESULT_CODE_OK, including RESULT_CODE_FONT_UNAVAILABLE, goes
                    // to the catch block and is reported through onFailed.
                    if (statusCode != FontsContract.Columns.RESULT_CODE_OK) {
                        throw RuntimeException(
                            "fetchFonts result is not OK. ($statusCode)"
                        )
                    }

                    // Each finally block closes its own trace section, so beginSection and
                    // endSection stay paired even when mapFile or read throws.
                    val repo = try {
                        Trace.beginSection(
                            "EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface"
                        )
                        val typeface = TypefaceCreator.impl.create(
                            requestor.context,
                            arrayOf(fetchResult),
                            Typeface.NORMAL
                        )
                        val buffer = LoadCallback.mapFile(
                            requestor.context,
                            fetchResult.path
                        )
                        // A null buffer or a null typeface goes to the catch block and is reported
                        // through onFailed.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }

                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            val metadataList = MetadataReader.read(buffer)
                            EmojiMetadataRepo(typeface, metadataList)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }

                    synchronized(requestor.lock) {
                        requestor.loadCallback?.onLoaded(repo)
                    }
                    // An exception thrown by onLoaded or by this cleanUp is also caught, so
                    // onFailed can follow onLoaded for the same load.
                    requestor.cleanUp()
                } catch (t: Throwable) {
                    synchronized(requestor.lock) {
                        requestor.loadCallback?.onFailed(t)
                    }
                    requestor.cleanUp()
                }
            }

            1 -> {
                // Report the capabilities of the active network.
                val holder = target as NetworkCallbackHolder
                val callback = holder.callback
                val connectivityManager = holder.connectivity.value
                // getNetworkCapabilities returns null when there is no active network, and the
                // mapper receives that null unchanged.
                val capabilities = connectivityManager.getNetworkCapabilities(
                    connectivityManager.activeNetwork
                )
                callback.onResult(NetworkCapabilityMapper.map(capabilities))
            }

            2 -> {
                (target as androidx.fragment.app.v_2).invalidateMenu()
            }

            3 -> {
                // Run the pending runnable once, then clear it.
                val dispatcher = target as androidx.activity.n_2
                // The runnable is cleared only after it returns, so if it throws, pendingRunnable
                // stays set and will run again on the next dispatch.
                if (dispatcher.pendingRunnable != null) {
                    dispatcher.pendingRunnable!!.run()
                    dispatcher.pendingRunnable = null
                }
            }

            4 -> {
                ObjectPool.clear(target as ObjectPool)
            }

            5 -> {
                // Dispatch ON_PAUSE and ON_STOP once nothing is resumed or started.
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // For example, with resumedCounter 0 and startedCounter 1, only ON_PAUSE is sent.
                // A later run with both counters at 0 sends ON_PAUSE again and then ON_STOP.
                // pauseSent is never reset in this branch.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP is dispatched only after the ON_PAUSE step has set pauseSent, so it never
                // comes before pause.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }

            6 -> {
                // Because of generic erasure, the cast checks only that target is a Function1; its
                // parameter and return types are not checked.
                @Suppress("UNCHECKED_CAST")
                AFLogger.b(
                    target as Function1<Any?, Unit>
                )
            }

            7 -> {
                val holder = target as FontPrefetchHolder
                holder.helper.manager.prefetchDefaultFontManager()
            }

            8 -> {
                (target as io.flutter.plugin.platform.r_2).f(false)
            }

            else -> {
                // Only the type check is performed here.
                target as ResourceHolder
            }
        }
    }
}
