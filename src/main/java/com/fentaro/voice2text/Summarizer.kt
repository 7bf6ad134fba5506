package com.fentaro.voice2text

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client du backend de résumé : l'app envoie les notes audio au serveur
 * et reçoit le résumé en retour.
 *
 * - [summarize]
 * - [clean]
 * - [footer]
 *
 * ──────────── Contrat ────────────
 * POST /summarize
 *   { "notes": [ { "audio": "<base64>", "mime": "…", "audio_file": true } ],
 *     "sender": "…",             (optionnel)
 *     "deliver": "whatsapp" }    (optionnel)
 *   → { "summary": "… texte markdown-light (WhatsApp) …",
 *       "delivery": "…" }
 */
object Summarizer {

    private const val SUMMARIZER_URL = "https://summarizer.example/api/summarize"


    /** Le résumé renvoyé par le serveur, et le résultat de la livraison éventuelle. */
    data class Result(val raw: String, val delivery: String?) {
        /** Version pour l'aperçu de la notification Android. Voir [asReply] pour les réponses WhatsApp. */
        val forNotification: String get() = clean(raw)
    }

    /** Levée quand le serveur répond 402 (quota dépassé). */
    class QuotaExceeded : Exception("quota")

    /** Vrai si une URL de backend est définie et qu'un compte est connecté. */
    fun isConfigured(ctx: Context): Boolean =
        SUMMARIZER_URL.isNotBlank() && Account.isSignedIn(ctx)

    /**
     * Envoie les notes au backend et renvoie le résumé (voir [Result]).
     * Bloquant.
     */
    @Throws(Account.ApiError::class, QuotaExceeded::class, JSONException::class)
    fun summarize(
        ctx: Context,
        notes: List<Pair<ByteArray, String>>,
        sender: String? = null,
        deliver: Boolean = false,
        audioFiles: List<Boolean> = emptyList(),
    ): Result {
        val arr = JSONArray()
        notes.forEachIndexed { i, (bytes, mime) ->
            val n = JSONObject()
                .put("audio", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("mime", mime)
            // audioFiles may be shorter than notes. A missing flag leaves "audio_file" out of the
            // note rather than sending false.
            if (audioFiles.getOrElse(i) { false }) n.put("audio_file", true)
            arr.put(n)
        }
        val body = JSONObject().put("notes", arr)
        sender?.let { body.put("sender", it) }
        if (deliver) body.put("deliver", "whatsapp")
        // Passage par Account.call, avec le compte connecté.
        val o = try {
            // Allows 120 s for reading the response.
            Account.call(ctx, "POST", "/summarize", body, readMs = 120000)
        } catch (e: Account.ApiError) {
            // 402 : quota dépassé.
            if (e.code == 402) throw QuotaExceeded()
            throw e
        }
        /**
         * optString returns "" for a missing "delivery", which ifBlank turns into null.
         */
        return Result(o.getString("summary"), o.optString("delivery").ifBlank { null })
    }

    /**
     * [summarize] pour des notes de [VoiceNotes] : chaque note est lue avec
     * son type MIME.
     */
    @Throws(Account.ApiError::class, QuotaExceeded::class, IOException::class, JSONException::class)
    fun summarizeFiles(
        ctx: Context,
        files: List<VoiceNotes.Note>,
        sender: String? = null,
        deliver: Boolean = false,
    ): Result = summarize(
        ctx,
        files.map { VoiceNotes.read(ctx, it) to VoiceNotes.mime(it) },
        sender, deliver,
        files.map { VoiceNotes.isAudioFile(it) },
    )

    /**
     * Texte prêt pour la notification Android : sans le 🎙️ initial, sans la
     * ligne de titre, sans astérisques, avec des puces « • ».
     */
    fun clean(summary: String): String {
        // An empty summary still gives one empty line, so the title check below runs against "".
        val lines = summary.removePrefix("🎙️").trim().lines().toMutableList()
        // Une première ligne entièrement entre * est le titre : on la retire.
        if (lines.isNotEmpty() && lines[0].trim().run { startsWith("*") && endsWith("*") }) {
            lines.removeAt(0)
        }
        return lines.joinToString("\n") { line ->
            val stripped = line.replace("*", "")
            // Asterisks are removed first, so "*- x*" becomes a bullet. Only a "- " at the very
            // start of a line is converted.
            if (stripped.startsWith("- ")) "• " + stripped.removePrefix("- ") else stripped
        }.trim()
    }

    /**
     * Message prêt pour WhatsApp :
     * - préfixe 🤖
     * - nom de l'émetteur après la première ligne
     * - footer, sauf pour les forfaits de [PAID]
     */
    fun asReply(ctx: Context, summary: String, who: String? = null): String {
        val lines = summary.removePrefix("🎙️").trim().lines().toMutableList()
        // The name goes at the end of the first line, so the language prefix that footer reads
        // from that line stays intact.
        who?.let { if (lines.isNotEmpty()) lines[0] = "${lines[0]} ($it)" }
        val body = "🤖 " + lines.joinToString("\n")
        val footerPart = footer(ctx, lines.firstOrNull().orEmpty())?.let { "\n\n$it" }.orEmpty()

        return body + footerPart
    }

    // Forfaits sans footer.
    private val PAID = setOf("normal", "pipelette", "mega")

    /**
     * Footer dans la langue du titre, sinon dans celle de l'appareil ;
     * null pour un forfait de [PAID].
     */
    private fun footer(ctx: Context, firstLine: String): String? {
        // With no cached account, or no plan, the value is null, which is never in PAID, so the
        // footer is added.
        if (Account.cachedMe(ctx)?.optJSONObject("quota")?.optString("plan") in PAID) return null
        val row = firstLine.replace("*", "").trim().lowercase()
        // On reconnaît la langue par le début du titre.
        val signature = FOOTERS.firstOrNull { row.startsWith(it.first) }?.second
            ?: FOOTERS[BY_LOCALE[Locale.getDefault().language] ?: 6].second
        return "$signature 👉 $LINK"
    }

    private const val LINK = "https://voice2text.example"

    private val FOOTERS = listOf(
        "rés" to "_Résumé par Voice 2 Text_",
        "resumen" to "_Resumido con Voice 2 Text_",
        "resumo" to "_Resumido com Voice 2 Text_",
        "riassunt" to "_Riassunto con Voice 2 Text_",
        "zusammenfass" to "_Zusammengefasst mit Voice 2 Text_",
        "samenvat" to "_Samengevat met Voice 2 Text_",
        "summar" to "_Summarized by Voice 2 Text_",
    )

    /** Index dans [FOOTERS] selon la langue de l'appareil ; anglais sinon. */
    private val BY_LOCALE = mapOf("fr" to 0, "es" to 1, "pt" to 2, "it" to 3, "de" to 4, "nl" to 5)
}
