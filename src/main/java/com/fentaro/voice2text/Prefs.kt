/*
 * Keeps the app's settings in one private SharedPreferences file: on/off switches, the chosen
 * Mode, an exclusion list of names with optional phone numbers, a short list of recent contacts, a
 * timestamp per package and a JSON list of seen voice keys. Every read opens the file through p,
 * and every write uses apply. addExcluded and removeExcluded read the exclusion list with
 * excludedEntries, change it, and write it back through saveExcluded. isExcluded checks names and
 * phone-like ids against that list.
 */
package com.fentaro.voice2text

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

object Prefs {
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("v2t", Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = p(ctx).getBoolean("enabled", true)
    fun setEnabled(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("enabled", on).apply()

    fun hideWhatsApp(ctx: Context): Boolean = p(ctx).getBoolean("hideWhatsApp", true)
    fun setHideWhatsApp(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("hideWhatsApp", on).apply()

    fun replyInGroups(ctx: Context): Boolean = p(ctx).getBoolean("replyInGroups", true)
    fun setReplyInGroups(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("replyInGroups", on).apply()

    fun tourDone(ctx: Context): Boolean = p(ctx).getBoolean("tourDone", false)
    fun setTourDone(ctx: Context) = p(ctx).edit().putBoolean("tourDone", true).apply()

    /**
     * If the key is missing, the !! throws. A stored name that Mode does not have also makes
     * valueOf throw. In both cases runCatching falls back to REPLY.
     */
    fun mode(ctx: Context): Mode =
        runCatching { Mode.valueOf(p(ctx).getString("mode", null)!!) }.getOrDefault(Mode.REPLY)

    fun setMode(ctx: Context, mode: Mode) = p(ctx).edit().putString("mode", mode.name).apply()

    data class Excluded(val name: String, val numbers: List<String> = emptyList())

    /** Entrées exclues. Format persisté : `nom\tnum1,num2` (une entrée sans numéro reste valide). */
    fun excludedEntries(ctx: Context): List<Excluded> {
        // Each line is one entry. The text before the first tab is the name, and the text after it
        // is split on commas, with blank parts dropped. So "Ana\t0612345678" gives Excluded("Ana",
        // ["0612345678"]).
        return (p(ctx).getString("excluded", "") ?: "").split("\n").filter { it.isNotBlank() }
            .map { e -> e.split("\t").let { Excluded(it[0], it.getOrNull(1)?.split(",")?.filter { n -> n.isNotBlank() } ?: emptyList()) } }
    }
    // Noms seuls
    fun excluded(ctx: Context): List<String> = excludedEntries(ctx).map { it.name }
    private fun saveExcluded(ctx: Context, list: List<Excluded>) {
        // Blank names are dropped. Only the first entry of each name is kept, ignoring case. The
        // entries are sorted by lowercased name, and an entry with no numbers is written without a
        // tab.
        p(ctx).edit()
            .putString("excluded", list.filter { it.name.isNotBlank() }.distinctBy { it.name.lowercase() }
                .sortedBy { it.name.lowercase() }
                .joinToString("\n") { if (it.numbers.isEmpty()) it.name else "${it.name}\t${it.numbers.joinToString(",")}" })
            .apply()
    }
    /** Ajoute (ou met à jour) une exclusion avec ses numéros (normalisés). */
    fun addExcluded(ctx: Context, name: String, numbers: Collection<String> = emptyList()) {
        // A tab inside the name would split it from its numbers when the list is read back.
        val n = name.trim().replace("\t", " ")
        if (n.isEmpty()) return
        val nums = numbers.mapNotNull { numberKey(it) }.distinct()
        // Any entry with the same name, ignoring case, is removed first. So the new numbers
        // replace the old ones instead of being added to them.
        val rest = excludedEntries(ctx).filterNot { it.name.equals(n, true) }
        saveExcluded(ctx, rest + Excluded(n, nums))
    }
    fun removeExcluded(ctx: Context, name: String) {
        val rest = excludedEntries(ctx).filterNot { it.name.equals(name, true) }
        saveExcluded(ctx, rest)
    }

    // Identifiant ressemblant à un numéro de téléphone (tel:, chiffres, ou JID WhatsApp).
    private val PHONE_ID = Regex("^(tel:)?\\+?[\\d\\s().-]+(@s\\.whatsapp\\.net)?$")
    /** Identifiant canonique d'un numéro (10 derniers chiffres), ou null si invalide. */
    fun numberKey(raw: String?): String? {
        // Everything from "@" on is dropped, then only the digits are kept. Fewer than 8 digits
        // gives null; otherwise the last 10 digits are used. For example, "+1 (555) 123-4567"
        // becomes "15551234567", which gives the key "5551234567".
        val digits = raw?.substringBefore("@")?.filter { it.isDigit() } ?: ""
        return digits.takeIf { it.length >= 8 }?.takeLast(10)
    }
    fun isExcluded(ctx: Context, names: List<String?>, ids: List<String?> = emptyList()): Boolean {
        val entries = excludedEntries(ctx)
        val namesSet = entries.map { it.name.lowercase() }.toSet()
        val numSet = entries.flatMap { it.numbers }.toSet()
        if (names.any { it != null && it.trim().lowercase() in namesSet }) return true
        // Only ids shaped like PHONE_ID are turned into keys, so an id that is not a phone number
        // never matches a stored number.
        return ids.any { id ->
            id != null && id.trim().matches(PHONE_ID) && numberKey(id)?.let { it in numSet } == true
        }
    }

    // Correspondants récents mémorisés, séparés des exclus : ils ne bloquent rien.
    fun recent(ctx: Context): List<String> =
        (p(ctx).getString("recent", "") ?: "").split("\n").filter { it.isNotBlank() }
    fun rememberRecent(ctx: Context, name: String) {
        val n = name.trim()
        // The entry is skipped when the name is one of these labels for oneself.
        if (n.isEmpty() || n in setOf("Vous", "You", "Tú", "Você")) return  // ignore soi-même
        // The name moves to the front and any older copy, ignoring case, is removed. After that,
        // only the 40 newest names are kept.
        val list = listOf(n) + recent(ctx).filterNot { it.equals(n, true) }
        p(ctx).edit().putString("recent", list.take(40).joinToString("\n")).apply()
    }

    // Dernière date de modification vue pour un package.
    fun lastMtime(ctx: Context, pkg: String): Long = p(ctx).getLong("lastMtime|$pkg", 0L)
    fun setLastMtime(ctx: Context, pkg: String, t: Long) =
        p(ctx).edit().putLong("lastMtime|$pkg", t).apply()

    // Clés des vocaux déjà vus, stockées en tableau JSON.
    fun seenVoices(ctx: Context): List<String> = try {
        // Any exception while parsing the JSON, such as stored text that is not valid JSON, gives
        // an empty list.
        val a = JSONArray(p(ctx).getString("seenVoices", "[]"))
        (0 until a.length()).map { a.getString(it) }
    } catch (e: Throwable) { emptyList() }
    /**
     * The whole stored list is replaced by the given keys.
     */
    fun setSeenVoices(ctx: Context, keys: Collection<String>) =
        p(ctx).edit().putString("seenVoices", JSONArray(keys).toString()).apply()
}
