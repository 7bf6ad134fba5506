package com.fentaro.voice2text

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException

/**
 * Lecteur SAF des vocaux WhatsApp. On lance ACTION_OPEN_DOCUMENT_TREE sur
 * Android/media/<package>, puis l'accès accordé au dossier choisi est persisté.
 * Les dossiers lisibles sont ensuite retrouvés via persistedUriPermissions.
 */
object VoiceNotes {
    private const val AUTHORITY = "com.android.externalstorage.documents"
    private const val MEDIA = "primary:Android/media"
    private val DIRS = mapOf(
        "com.whatsapp" to "primary:Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes",
        "com.whatsapp.w4b" to "primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Voice Notes",
    )
    private val AUDIO_DIRS = mapOf(
        "com.whatsapp" to "primary:Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Audio",
        "com.whatsapp.w4b" to "primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Audio",
    )

    private val AUDIO = setOf("opus", "ogg", "m4a", "aac", "mp3", "wav", "amr", "3gp", "flac")

    fun grantIntent(pkg: String = "com.whatsapp"): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(AUTHORITY, "$MEDIA/$pkg"),
            )
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }

    /** Si l'arbre choisi couvre l'un des dossiers Voice Notes, le persiste. */
    fun saveGrant(ctx: Context, tree: Uri): Boolean {
        // Only external storage trees are accepted, so getTreeDocumentId is never called on
        // another provider's URI.
        if (tree.authority != AUTHORITY) return false
        val treeId = DocumentsContract.getTreeDocumentId(tree)
        // A tree covers a dir when it is that dir or one of its parents. The "/" stops a prefix
        // match across packages: tree "primary:Android/media/com.whatsapp" covers the com.whatsapp
        // Voice Notes dir but not the com.whatsapp.w4b one.
        val covered = DIRS.values.any { treeId == it || it.startsWith(treeId.trimEnd('/') + "/") }
        if (!covered) return false
        ctx.contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        return true
    }

    private fun covers(treeId: String, dir: String): Boolean =
        dir == treeId || dir.startsWith(treeId.trimEnd('/') + "/")

    /** Couples (arbre accordé, dossier couvert) pour chaque dossier de `dirs` couvert par une permission de lecture. */
    private fun trees(
        ctx: Context,
        pkg: String?,
        dirs: Map<String, String> = DIRS,
    ): List<Pair<Uri, String>> {
        val granted = ctx.contentResolver.persistedUriPermissions
            .filter { it.isReadPermission && it.uri.authority == AUTHORITY }
            .map { it.uri }
        // Each dir is paired with the first granted tree covering it, and dropped if none does.
        // runCatching skips persisted URIs that getTreeDocumentId rejects.
        return dirs.filterKeys { pkg == null || it == pkg }.values.mapNotNull { dir ->
            granted.firstOrNull { t ->
                runCatching { covers(DocumentsContract.getTreeDocumentId(t), dir) }
                    .getOrDefault(false)
            }?.let { it to dir }
        }
    }

    /** Vrai si au moins un dossier Voice Notes est accordé en lecture. */
    fun canRead(ctx: Context): Boolean = trees(ctx, null).isNotEmpty()

    /**
     * True only if this package's Voice Notes dir is covered by a read grant.
     */
    fun covers(ctx: Context, pkg: String): Boolean = trees(ctx, pkg).isNotEmpty()

    /** Vrai si le package est installé sur l'appareil. */
    fun installed(ctx: Context, pkg: String): Boolean =
        runCatching { ctx.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    /** Enfants directs d'un dossier ; note null pour un sous-dossier. */
    private fun children(ctx: Context, tree: Uri, dirId: String): List<Pair<String, Note?>> {
        val kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirId)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        val out = mutableListOf<Pair<String, Note?>>()
        // A failed query is swallowed, so the folder yields the rows read so far, or none.
        runCatching {
            ctx.contentResolver.query(kids, cols, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    // Column indexes follow the order of cols: 0 id, 1 name, 2 MIME, 3 modified, 4
                    // size.
                    val id = c.getString(0)
                    val isDir = c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                    out += Pair(
                        id,
                        if (isDir) null
                        else Note(
                            DocumentsContract.buildDocumentUriUsingTree(tree, id),
                            c.getString(1) ?: "", c.getLong(3), c.getLong(4)
                        ),
                    )
                }
            }
        }
        return out
    }

    /**
     * Tous les vocaux plus récents que `sinceMs`, plus ancien en premier.
     * Les fichiers à la racine du dossier sont pris, puis seuls les deux
     * sous-dossiers de plus grand nom sont parcourus.
     * `pkg` limite à un seul package (null = tous) ; `audio` lit les dossiers
     * WhatsApp Audio à la place.
     */
    fun newerThan(ctx: Context, sinceMs: Long, pkg: String? = null, audio: Boolean = false): List<Note> {
        if (audio) return audioNewerThan(ctx, sinceMs, pkg)
        val found = mutableListOf<Note>()
        for ((tree, rootId) in trees(ctx, pkg)) {
            val roots = children(ctx, tree, rootId)
            val notes = roots.mapNotNull { it.second }
            // Subfolders are ranked by document ID in descending order; only the first two are
            // read, and only one level deep.
            val dirs = roots.filter { it.second == null }
                .map { it.first }.sortedDescending().take(2)
            val subfolderNotes = dirs.flatMap { children(ctx, tree, it).mapNotNull { e -> e.second } }
            found += notes + subfolderNotes
        }
        // Empty files and files not strictly newer than sinceMs are dropped. Oldest first, so
        // lastOrNull in latest is the newest.
        return found
            .filter { it.size > 0 && it.modified > sinceMs && it.ext in AUDIO }
            .sortedBy { it.modified }
    }

    /**
     * Audio folders are read at their root only; subfolders are skipped.
     */
    private fun audioNewerThan(ctx: Context, sinceMs: Long, pkg: String?): List<Note> =
        trees(ctx, pkg, AUDIO_DIRS)
            .flatMap { (tree, rootId) -> children(ctx, tree, rootId).mapNotNull { it.second } }
            .filter { it.size > 0 && it.modified > sinceMs && it.ext in AUDIO }
            .sortedBy { it.modified }

    /** Plus récent vocal. */
    fun latest(ctx: Context): Note? = newerThan(ctx, 0L).lastOrNull()

    /**
     * A null stream raises IllegalStateException, not IOException.
     */
    @Throws(IOException::class)
    fun read(ctx: Context, note: Note): ByteArray =
        ctx.contentResolver.openInputStream(note.uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("vocal illisible")

    /** Vrai si le nom d'affichage commence par `AUD-` (fichier audio, pas un vocal). */
    fun isAudioFile(note: Note): Boolean = note.name.startsWith("AUD-")

    /** MIME selon l'extension. */
    fun mime(note: Note): String = when (note.ext) {
        "opus", "ogg" -> "audio/ogg"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "amr" -> "audio/amr"
        "3gp" -> "audio/mp4"
        "flac" -> "audio/flac"
        else -> "audio/ogg"
    }

    data class Note(val uri: Uri, val name: String, val modified: Long, val size: Long) {
        /**
         * Lowercased text after the last dot: "x.OPUS" gives "opus". A name with no dot gives "",
         * which is not in AUDIO, so the file is excluded.
         */
        val ext: String get() = name.substringAfterLast('.', "").lowercase()
    }
}
