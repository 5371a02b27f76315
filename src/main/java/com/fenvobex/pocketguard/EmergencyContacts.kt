package com.fenvobex.pocketguard

import android.content.Context
import android.content.res.Configuration
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Up to five emergency contacts — each with a phone number, an optional
 * email address, or both. Phone numbers get SMS, email addresses get mail;
 * addresses are only usable where live mode's backend is enabled
 * (see [Backend]).
 *
 * A contact is [reachable] if it has a plausible phone number *or*, with
 * live mode on, an email address.
 *
 * Contacts are kept in *device-protected* storage.
 *
 * Consent safety: addresses never take part in an emergency unreviewed.
 * [fingerprint] is over BOTH the phone and the email per contact, so
 * pointing alerts at a new address (or changing any digit / the SMS
 * language) makes [approved] false.
 */
object EmergencyContacts {

    const val MAX = 5
    const val MIN_DIGITS = 6

    enum class SmsLanguage { ENGLISH, BANGLISH }

    private const val PREFS = "emergency_contacts"
    private const val KEY_LIST = "contacts"
    private const val KEY_NAME = "name"
    private const val KEY_APPROVED = "approved"
    private const val KEY_SMS_LANGUAGE = "sms_language"

    private fun prefs(context: Context) =
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun list(context: Context): List<EmergencyContact> = try {
        val arr = JSONArray(prefs(context).getString(KEY_LIST, "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // getString throws on an entry without "name", and the catch then empties the whole
            // list, not just that entry.
            EmergencyContact(
                name = o.getString("name"),
                phone = o.optString("phone"),
                email = o.optString("email")
            )
        }
    } catch (e: Exception) {
        // An unreadable list leaves no reachable contact, so approved() is false until contacts
        // are saved again.
        emptyList()
    }

    /** Saving changed contacts invalidates any previous approval. */
    fun save(context: Context, contacts: List<EmergencyContact>) {
        val arr = JSONArray()
        // Contacts past the fifth are dropped without notice. The phone is stored as typed and
        // normalized only when read.
        contacts.take(MAX).forEach {
            arr.put(
                JSONObject()
                    .put("name", it.name)
                    .put("phone", it.phone)
                    .put("email", it.email.trim())
            )
        }
        // The approval stamp is left in place. It stops matching through the fingerprint, not by
        // being cleared.
        prefs(context).edit().putString(KEY_LIST, arr.toString()).apply()
    }

    fun ownerName(context: Context): String =
        prefs(context).getString(KEY_NAME, "") ?: ""

    fun setOwnerName(context: Context, name: String) {
        // Stored trimmed. An empty name blocks approved().
        prefs(context).edit().putString(KEY_NAME, name.trim()).apply()
    }

    /** Version + mode + wording + owner name + every contact channel, stamped together. */
    private fun fingerprint(context: Context): String {
        val contactsPart = list(context).joinToString(";") {
            val phone = normalize(it.phone)
            /* The email is appended only when one is set. */
            val email = if (it.email.isBlank()) ""
                        else ",${it.email.trim().lowercase()}"
            "${it.name}=$phone$email"
        }
        // Switching live mode flips "live"/"sms", and changing the SMS language changes the
        // wording hash. Either one breaks the match with the stored stamp.
        return "$TEXT_VERSION|${if (Backend.enabled(context)) "live" else "sms"}" +
            "|${wording(context).hashCode()}|${ownerName(context)}|$contactsPart"
    }

    /** Bump when wording must invalidate previous approvals. */
    private const val TEXT_VERSION = 3

    /** Deterministic SMS copy affects the text a contact receives. */
    private fun wording(context: Context): String = listOf(
        R.string.alert_text_sos,
        R.string.alert_text_no_location,
        R.string.alert_text_update,
        R.string.alert_text_false,
        R.string.alert_text_live
    ).joinToString("|") { id -> sms(context, id) }

    /**
     * True only when setup is complete AND the contacts+template are exactly
     * as approved — any change to a contact's phone OR email (or the mode /
     * names / wording) makes this false, so a redirected address never goes
     * out unreviewed (see the file header).
     */
    fun approved(context: Context): Boolean =
        list(context).any { reachable(context, it) } &&
            ownerName(context).isNotEmpty() &&
            prefs(context).getString(KEY_APPROVED, null) == fingerprint(context)

    /** True only when setup once completed but current details invalidated it. */
    fun needsReapproval(context: Context): Boolean =
        prefs(context).getString(KEY_APPROVED, null) != null && !approved(context)

    fun approve(context: Context) {
        // Stamps whatever is stored right now, so it must run after contacts, owner name, language
        // and mode are final. Any later change to them makes approved() false.
        prefs(context).edit().putString(KEY_APPROVED, fingerprint(context)).apply()
    }

    /** "+1 555 0100" formats are fine; fewer than six digits is not. */
    fun canText(phone: String): Boolean =
        normalize(phone).count { it.isDigit() } >= MIN_DIGITS

    /**
     * A contact that can usefully receive an alert over *some* channel: a
     * plausible phone number (SMS), or, when live mode is on, an email
     * address.
     */
    fun reachable(context: Context, contact: EmergencyContact): Boolean =
        canText(contact.phone) ||
            (Backend.enabled(context) && looksLikeEmail(contact.email))

    /** Normalized numbers of the contacts that can be texted, in list order. */
    fun numbers(context: Context): List<String> =
        list(context).filter { canText(it.phone) }
            .map { normalize(it.phone) }

    /** De-duplicated, valid addresses for the backend relay to mail. */
    fun emails(context: Context): List<String> =
        list(context).map { it.email.trim().lowercase() }
            .filter { looksLikeEmail(it) }
            .distinct()

    /** Cheap structural check, NOT RFC validation. */
    fun looksLikeEmail(text: String): Boolean {
        return Regex("^[^\\s@]+@[^\\s@]+\\.[A-Za-z]{2,}$").matches(text.trim())
    }

    /** Keep a leading «+» and the digits; drop spaces, dashes, brackets. */
    fun normalize(phone: String): String {
        // Trimming first keeps a "+" that follows leading spaces. A "+" anywhere else is dropped:
        // "+1 (555) 010-0100" becomes "+15550100100".
        val trimmed = phone.trim()
        val plus = if (trimmed.startsWith("+")) "+" else ""
        return plus + trimmed.filter { it.isDigit() }
    }

    fun smsLanguage(context: Context): SmsLanguage =
        if (prefs(context).getString(KEY_SMS_LANGUAGE, null) == "banglish")
            SmsLanguage.BANGLISH else SmsLanguage.ENGLISH

    fun setSmsLanguage(context: Context, language: SmsLanguage) {
        prefs(context).edit().putString(
            KEY_SMS_LANGUAGE,
            if (language == SmsLanguage.BANGLISH) "banglish" else "en"
        ).apply()
    }

    private val banglish = mapOf(
        R.string.alert_text_sos to R.string.alert_text_sos_banglish,
        R.string.alert_text_no_location to
            R.string.alert_text_no_location_banglish,
        R.string.alert_text_update to R.string.alert_text_update_banglish,
        R.string.alert_text_false to R.string.alert_text_false_banglish,
        R.string.alert_text_test to R.string.alert_text_test_banglish,
        R.string.alert_text_live to R.string.alert_text_live_banglish
    )

    /** Resolve final SMS copy in English or Banglish, independent of app locale. */
    fun sms(context: Context, id: Int, vararg args: Any): String {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.ENGLISH)
        // English resources are forced so the SMS text does not follow the app locale. Banglish
        // comes from separate string ids, not from a locale.
        val englishContext = context.createConfigurationContext(config)
        val actualId = if (smsLanguage(context) == SmsLanguage.BANGLISH)
            // Ids missing from the Banglish map fall back to the English string.
            banglish[id] ?: id else id
        // Without args the string is read unformatted, so a literal "%" is left as is.
        return if (args.isEmpty()) englishContext.getString(actualId)
        else englishContext.getString(actualId, *args)
    }

    /** Stable English time avoids system-locale script and space differences. */
    fun smsTime(time: Date = Date()): String =
        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH)
            .format(time)
            .replace('\u202F', ' ')
            .replace('\u00A0', ' ')

    /** The prewritten SOS text sent on detection. */
    fun sosText(context: Context, time: String, lat: Double?, lng: Double?,
                accuracy: Float?, live: String? = null): String {
        val name = ownerName(context)
        // Both coordinates are needed. A single null sends the no-location text.
        val base = if (lat != null && lng != null)
            // A missing accuracy shows as 0, and fractions are truncated: 12.7 becomes 12.
            sms(context, R.string.alert_text_sos, name, time,
                AlertPlan.mapLink(lat, lng), (accuracy ?: 0f).toInt())
        else
            sms(context, R.string.alert_text_no_location, name, time)
        return if (live != null) "$base\n${liveText(context, live)}" else base
    }

    /** The text carrying a live link. */
    fun liveText(context: Context, link: String): String =
        sms(context, R.string.alert_text_live, link)

    /** The prewritten follow-up text for a location update. */
    fun updateText(context: Context, time: String, lat: Double, lng: Double): String =
        sms(context, R.string.alert_text_update, ownerName(context), time,
            AlertPlan.mapLink(lat, lng))

    /** The prewritten text sent when an alert is cancelled as false. */
    fun falseAlarmText(context: Context): String =
        sms(context, R.string.alert_text_false, ownerName(context))

    /**
     * Setup preview of the SOS text. In live mode a placeholder live link
     * is appended. A missing name previews as «…».
     */
    fun previewText(context: Context): String {
        val name = ownerName(context).ifEmpty { "…" }
        // A fixed sample time, link and accuracy show the layout, not real data.
        val base = sms(context, R.string.alert_text_sos, name, "2:05 PM",
            "https://maps.google.com/?q=…", 10)
        return if (Backend.enabled(context))
            "$base\n${liveText(context, Backend.liveLink(context, "…"))}"
        else base
    }

    /** Setup preview for the text prewritten as a location-update follow-up. */
    fun previewUpdateText(context: Context): String {
        val name = ownerName(context).ifEmpty { "…" }
        return sms(context, R.string.alert_text_update, name, "2:07 PM",
            "https://maps.google.com/?q=…")
    }
}
