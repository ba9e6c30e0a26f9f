package com.selbelor.meet

import android.content.Context
import android.content.pm.ApplicationInfo
import com.selbelor.meet.core.CallKitService
import com.selbelor.meet.core.CallNotifications
import com.selbelor.meet.core.ChatAccountWipe
import com.selbelor.meet.core.ChatStore
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.NetworkWatch
import com.selbelor.meet.core.NotifyBackgroundTask
import com.selbelor.meet.core.NotifyCache
import com.selbelor.meet.core.NotifyPreview
import com.selbelor.meet.core.NotifySettled
import com.selbelor.meet.core.NotifyWords
import com.selbelor.meet.core.PushService

/**
 * The process-wide holder of the app's core objects: the model and the
 * services that are handed to it.
 *
 * The wiring between them runs once per process, from [wire].
 */
class AppCore private constructor() {
    companion object {
        val shared: AppCore by lazy { AppCore() }
    }

    val model: MeetModel by lazy { MeetModel() }

    @Volatile
    var pushService: PushService? = null

    @Volatile
    var callKitService: CallKitService? = null

    @Volatile
    var chatStore: ChatStore? = null

    @Volatile
    var notifyCache: NotifyCache? = null

    @Volatile
    var callNotifications: CallNotifications? = null

    @Volatile
    var notifyPreview: NotifyPreview? = null

    @Volatile
    var notifyWords: NotifyWords? = null

    @Volatile
    var notifySettled: NotifySettled? = null

    @Volatile
    var chatAccountWipe: ChatAccountWipe? = null

    @Volatile
    var notifyBackgroundTask: NotifyBackgroundTask? = null

    /** The diagnostic sink, plus the things that watch the process.
     *
     *  Log details are shown only when the installed app is debuggable. */
    fun wire(context: Context) {
        // Later calls return here, so the network watch, the lifecycle observer and the push
        // attachment start at most once per process.
        if (wired) return
        wired = true
        context.applicationInfo.flags.apply {
            // The debug flag is set before the log sink is assigned, so the first line written
            // already follows the installed app's debuggable flag.
            AppLog.debug = and(ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }
        val m = model
        m.log = { line ->
            AppLog.write(line)
        }
        NetworkWatch.start(context)
        m.observeLifecycle()
        val mdl = m
        // Only a push service assigned before this call is attached here. One assigned later is
        // not attached by this method.
        pushService?.attach(mdl)
    }

    private var wired = false
}
