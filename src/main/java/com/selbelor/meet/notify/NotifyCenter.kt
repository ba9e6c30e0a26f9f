package com.selbelor.meet.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.selbelor.meet.R
import com.selbelor.meet.core.AppCallNotifications
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.NotifyCategory
import com.selbelor.meet.core.NotifyTapRequest
import java.time.Instant

/**
 * Posts, schedules and queries the app's notifications: one channel per
 * category and sound, AlarmManager for scheduled ones, PendingIntents for
 * taps and actions, RemoteInput for text replies.
 */
object NotifyCenter {
    private const val pendingKey = "notify_pending_ids"

    /**
     * Volatile so a context set by install on one thread is seen by calls on others.
     */
    @Volatile private var app: Context? = null

    @Volatile var badge: Int = 0
        private set

    fun install(context: Context) {
        app = context.applicationContext
    }

    private val context: Context? get() = app

    // ── Channels ──────────────────────────────────────────────────────────────

    /** The user-visible channel name for a category. */
    private fun categoryName(category: String): String = when (category) {
        "remind" -> "Meeting reminders"
        "missed" -> "Missed calls"
        "msg" -> "Messages"
        "mtg" -> "Meeting invites"
        "call" -> "Calls"
        "LM_INVITE" -> "Incoming calls"
        else -> "Notices"
    }

    /** Incoming-call categories ring like a call, not a message. */
    private fun ringing(category: String): Boolean =
        category == "call" || category == "LM_INVITE"

    /** A `keep` sound means the per-kind setting: ringing categories use
     *  the ringtone, the rest the message sound (silent if there is none). */
    private fun resolve(sound: NotifySound, category: String): NotifySound =
        if (sound != NotifySound.Keep) sound
        else if (ringing(category)) NotifyPrefs.ringtone.alertSound
        else NotifyPrefs.messageSound.notificationSound ?: NotifySound.Silent

    private fun soundLabel(s: NotifySound): String = when (s) {
        NotifySound.Silent -> "silent"
        NotifySound.System -> "phone default"
        NotifySound.SystemRingtone -> "phone ringtone"
        is NotifySound.Named -> NotifySoundFiles.rawName(s.file).substringAfter('_')
        NotifySound.Keep -> "default"
    }

    fun rawUri(c: Context, file: String): Uri? {
        val name = NotifySoundFiles.rawName(file)
        val id = c.resources.getIdentifier(name, "raw", c.packageName)
        // An identifier of 0 means no such raw resource. The resulting null sound leaves that
        // Named channel without sound.
        return if (id == 0) null else Uri.parse("android.resource://${c.packageName}/$id")
    }

    /** Create (or reuse) the channel for a category's sound choice and
     *  return its id. A new sound means a new id; superseded channels of
     *  the same category are deleted unless live notifications still
     *  use them. */
    fun channel(c: Context, category: String, sound: NotifySound): String {
        val resolved = resolve(sound, category)
        val file = (resolved as? NotifySound.Named)?.file
        val tag = file?.let { NotifySoundFiles.rawName(it) } ?: NotifyContent.soundKey(resolved)
        // A channel's sound cannot be changed once it exists, so the sound is part of the id. For
        // example, category "msg" with a Named sound whose raw name is "tone_chime" gets the id
        // "msg.tone_chime".
        val id = "$category.$tag"
        // Without a NotificationManager the id is returned but no channel is created.
        val nm = c.getSystemService(NotificationManager::class.java) ?: return id
        // An existing channel is reused unchanged, so its name, sound and vibration stay as first
        // created.
        if (nm.getNotificationChannel(id) == null) {
            val ch = NotificationChannel(id, "${categoryName(category)} (${soundLabel(resolved)})",
                NotificationManager.IMPORTANCE_HIGH)
            val usage = if (ringing(category)) AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                else AudioAttributes.USAGE_NOTIFICATION
            val attrs = AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            when (resolved) {
                NotifySound.Silent, NotifySound.Keep -> ch.setSound(null, null)
                NotifySound.System -> ch.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attrs)
                NotifySound.SystemRingtone -> ch.setSound(Settings.System.DEFAULT_RINGTONE_URI, attrs)
                is NotifySound.Named -> ch.setSound(rawUri(c, resolved.file), attrs)
            }
            ch.enableVibration(resolved != NotifySound.Silent)
            ch.setShowBadge(true)
            nm.createNotificationChannel(ch)
            // Retire superseded channels of the same category.
            for (old in nm.notificationChannels) {
                if (old.id == id) continue
                // The trailing dot limits the match to this category's own channels, so a category
                // whose name is only a prefix of another's is not swept up.
                if (!old.id.startsWith("$category.")) continue
                // A channel is kept while a notification is still showing under it.
                if (inUse(nm, old.id)) continue
                nm.deleteNotificationChannel(old.id)
            }
        }
        return id
    }

    private fun inUse(nm: NotificationManager, channel: String): Boolean =
        nm.activeNotifications.any { it.notification.channelId == channel }

    // ── Permission ────────────────────────────────────────────────────────────

    fun canPost(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED &&
                NotificationManagerCompat.from(c).areNotificationsEnabled()

    // ── Add / remove / schedule ───────────────────────────────────────────────

    /** Route one notification: post now, or queue for its trigger time.
     *  A past/absent trigger means "deliver now". */
    fun add(id: String, content: NotifyContent, at: Double? = null) {
        // Until install has run, adds are dropped.
        val c = context ?: return
        val fire = at
        // `at` is in epoch seconds and the clock is in milliseconds. For example, at = 1000.5 is
        // compared as 1000500 ms.
        if (fire != null && fire * 1000 > System.currentTimeMillis()) {
            schedule(c, id, content, fire)
            return
        }
        // An id being shown now loses any alarm still queued for it, so it is not posted a second
        // time later.
        cancelAlarm(c, id) // re-add replaces: no alarm-duplicate either
        show(c, id, content)
    }

    /** Post immediately, if permitted and the app lets it through. */
    internal fun show(c: Context, id: String, content: NotifyContent) {
        // The id is dropped from the pending store before any check that may skip posting, so a
        // vetoed or unpermitted post still stops counting as pending.
        forgetPending(c, id) // an alarm firing means it's delivered now
        if (!canPost(c)) return
        // AppCallNotifications can veto the post per id and category.
        if (!AppCallNotifications.shared.willPresent(id, content.category)) return
        val channelId = channel(c, content.category, content.sound)
        val data = Bundle().apply {
            putString(EXTRA_ID, id)
            putString(EXTRA_CATEGORY, content.category)
            putString(EXTRA_INFO, JSONSerialization.string(content.userInfo))
            putString(EXTRA_TITLE, content.title)
        }
        val b = NotificationCompat.Builder(c, channelId)
            .setSmallIcon(R.drawable.ic_stat_lucid)
            .setContentTitle(content.title.ifEmpty { null })
            .setContentText(content.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content.body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(androidCategory(content.category))
            .addExtras(data)
            .setContentIntent(tapIntent(c, id, content, DEFAULT_ACTION))
        if (content.subtitle.isNotEmpty()) b.setSubText(content.subtitle)
        // Threaded notifications stack under their group.
        if (content.threadID.isNotEmpty()) b.setGroup(content.threadID)
        // This checks the content's own sound, not the resolved one. A Keep that resolves to
        // silent relies on the channel having no sound instead.
        if (content.sound == NotifySound.Silent) b.setSilent(true)
        // The content's own badge wins; else the last set badge count, if any.
        val badge = content.badge ?: NotifyCenter.badge.takeIf { it > 0 }
        if (badge != null) b.setNumber(badge)
        for (a in NotifyCategory.actions(content.category)) b.addAction(action(c, id, content, a))
        try {
            // The id is the tag and 0 the numeric id. cancel(id, 0) and the tag fallback in
            // delivered() depend on this pair.
            NotificationManagerCompat.from(c).notify(id, 0, b.build())
        } catch (e: SecurityException) {
            // Permission raced away between canPost and notify: silent no-op.
        }
    }

    private fun androidCategory(category: String): String = when (category) {
        "mtg", "remind" -> NotificationCompat.CATEGORY_EVENT
        "call", "LM_INVITE" -> NotificationCompat.CATEGORY_CALL
        "missed" -> NotificationCompat.CATEGORY_MISSED_CALL
        "msg" -> NotificationCompat.CATEGORY_MESSAGE
        else -> NotificationCompat.CATEGORY_REMINDER
    }

    // ── Taps ──────────────────────────────────────────────────────────────────

    private fun tapExtras(i: Intent, id: String, content: NotifyContent, action: String): Intent =
        i.putExtra(EXTRA_ID, id)
            .putExtra(EXTRA_CATEGORY, content.category)
            .putExtra(EXTRA_INFO, JSONSerialization.string(content.userInfo))
            .putExtra(EXTRA_TITLE, content.title)
            .putExtra(EXTRA_ACTION, action)

    // One request code per (id, action).
    private fun request(id: String, action: String): Int = (id + "|" + action).hashCode()

    private fun tapIntent(c: Context, id: String, content: NotifyContent, action: String): PendingIntent {
        val i = tapExtras(Intent(c, NotifyTapActivity::class.java), id, content, action)
            .setAction("com.selbelor.meet.notify.TAP.$action") // distinct filter per action
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            c, request(id, action), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun action(c: Context, id: String, content: NotifyContent,
                       a: NotifyCategory.ActionSpec): NotificationCompat.Action {
        val pi = if (a.foreground) {
            // Opens the UI: an activity intent, immediate delivery.
            tapIntent(c, id, content, a.id)
        } else {
            val i = tapExtras(Intent(c, NotifyActionReceiver::class.java), id, content, a.id)
                .setAction("com.selbelor.meet.notify.ACTION.${a.id}")
            // A text-input action needs a mutable PendingIntent so
            // RemoteInput can fill in the reply.
            val flags =
                (if (a.textInput) PendingIntent.FLAG_MUTABLE
                 else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT
            PendingIntent.getBroadcast(c, request(id, a.id), i, flags)
        }
        val b = NotificationCompat.Action.Builder(0, a.title, pi)
            .setAuthenticationRequired(a.authenticationRequired)
        if (a.textInput) {
            val input = RemoteInput.Builder(REPLY_KEY).setLabel(a.textInputPlaceholder).build()
            b.addRemoteInput(input)
            // No auto-generated smart replies.
            b.setAllowGeneratedReplies(false)
        }
        return b.build()
    }

    // ── Scheduling (AlarmManager) ─────────────────────────────────────────────

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("com.selbelor.LucidMeet.notify", Context.MODE_PRIVATE)

    private fun alarmIntent(c: Context, id: String, content: NotifyContent?): PendingIntent? {
        val i = Intent(c, NotifyAlarmReceiver::class.java)
            .setAction("com.selbelor.meet.notify.ALARM")
            // Distinct URI per id so filterEquals can't collapse two
            // requests: lucid-notify:<urlencoded id>.
            .setData(Uri.parse("lucid-notify:${Uri.encode(id)}"))
            .putExtra(EXTRA_ID, id)
        // The whole content travels in the alarm intent, so the receiver can post it without other
        // state.
        content?.let { i.putExtra(EXTRA_CONTENT, it.toJSON()) }
        // Without content this is only a lookup of an existing alarm.
        val flags =
            (if (content == null) PendingIntent.FLAG_NO_CREATE
             else PendingIntent.FLAG_UPDATE_CURRENT) or
                PendingIntent.FLAG_IMMUTABLE
        // Every alarm shares request code 0. The data URI set in alarmIntent is what keeps one
        // id's alarm apart from another's.
        return PendingIntent.getBroadcast(c, 0, i, flags)
    }

    private fun schedule(c: Context, id: String, content: NotifyContent, at: Double) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val pi = alarmIntent(c, id, content) ?: return
        // Seconds become whole milliseconds, with the fraction truncated. For example, 12.3456
        // becomes 12345.
        val ms = (at * 1000).toLong()
        // Exact alarm where granted; inexact otherwise — delivered near
        // the time instead of throwing.
        if (am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi)
        val p = prefs(c)
        // `+` builds a new set, so the set returned by getStringSet is never modified in place.
        p.edit().putStringSet(pendingKey, (p.getStringSet(pendingKey, emptySet()) ?: emptySet()) + id).apply()
    }

    private fun cancelAlarm(c: Context, id: String) {
        alarmIntent(c, id, null)?.let {
            c.getSystemService(AlarmManager::class.java)?.cancel(it)
            // The PendingIntent is also cancelled, so a later FLAG_NO_CREATE lookup for this id
            // returns null instead of a dead intent.
            it.cancel()
        }
        forgetPending(c, id)
    }

    private fun forgetPending(c: Context, id: String) {
        val p = prefs(c)
        val ids = p.getStringSet(pendingKey, emptySet()) ?: emptySet()
        if (id in ids) p.edit().putStringSet(pendingKey, ids - id).apply()
    }

    fun pendingIDs(): Set<String> {
        val c = context ?: return emptySet()
        // The set is copied so callers never hold the preferences' own instance.
        return prefs(c).getStringSet(pendingKey, emptySet())?.toSet() ?: emptySet()
    }

    /** Drop the given ids from the scheduled store (plus any live
     *  notification still showing the id). */
    fun remove(ids: Collection<String>) {
        val c = context ?: return
        val nm = NotificationManagerCompat.from(c)
        for (id in ids) {
            cancelAlarm(c, id)
            nm.cancel(id, 0)
        }
    }

    fun removeDelivered(ids: Collection<String>) {
        val c = context ?: return
        val nm = NotificationManagerCompat.from(c)
        for (id in ids) nm.cancel(id, 0)
    }

    fun removePending(ids: Collection<String>) {
        val c = context ?: return
        for (id in ids) cancelAlarm(c, id)
    }

    fun removeAll() {
        val c = context ?: return
        // Only alarms recorded in the pending store are cancelled here.
        for (id in pendingIDs()) cancelAlarm(c, id)
        NotificationManagerCompat.from(c).cancelAll()
    }

    fun delivered(): List<NotifyDelivered> {
        val c = context ?: return emptyList()
        val nm = c.getSystemService(NotificationManager::class.java) ?: return emptyList()
        return nm.activeNotifications.mapNotNull { s ->
            val extras = s.notification.extras
            // The id comes from the extras, falling back to the tag. Notifications with neither
            // are left out.
            val id = extras.getString(EXTRA_ID) ?: s.tag ?: return@mapNotNull null
            NotifyDelivered(
                id = id,
                category = extras.getString(EXTRA_CATEGORY) ?: "",
                info = info(extras.getString(EXTRA_INFO)),
                date = Instant.ofEpochMilli(s.postTime))
        }
    }

    fun setBadgeCount(count: Int) {
        // Already-posted notifications keep their number. Only later posts carry the new badge.
        badge = count // applied by the next posted notification (see show)
    }

    /** Decodes a JSON object, keeping only its string-valued entries. */
    fun info(json: String?): Map<String, String> =
        json?.let { JSONSerialization.dictionary(it.encodeToByteArray()) }
            ?.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }?.toMap() ?: emptyMap()

    /** A tap carried on the core request. */
    fun tap(intent: Intent): NotifyTapRequest {
        val info = info(intent.getStringExtra(EXTRA_INFO))
        // This is null when the intent carries no RemoteInput reply, which gives empty text.
        val results = RemoteInput.getResultsFromIntent(intent)
        val text = results?.getCharSequence(REPLY_KEY)?.toString() ?: ""
        return NotifyTapRequest(
            intent.getStringExtra(EXTRA_CATEGORY) ?: "",
            intent.getStringExtra(EXTRA_ACTION) ?: DEFAULT_ACTION,
            text,
            intent.getStringExtra(EXTRA_TITLE) ?: "",
            info["c"] ?: "",
            info["h"] ?: "",
            info["id"] ?: "",
            info["room"] ?: "",
            info["chat"],
            info["message"],
            info["mtg"])
    }

    // Extra keys.
    const val EXTRA_ID = "lucid.id"
    const val EXTRA_CATEGORY = "lucid.category"
    const val EXTRA_INFO = "lucid.info"
    const val EXTRA_TITLE = "lucid.title"
    const val EXTRA_CONTENT = "lucid.content"
    const val EXTRA_ACTION = "lucid.action"
    const val REPLY_KEY = "lucid.reply"

    const val DEFAULT_ACTION = "com.apple.UNNotificationDefaultActionIdentifier"
}
