// Stand-in for Android's external-storage documents provider (authority com.android.externalstorage.documents),
// which is part of the phone and which Robolectric lacks. A plain ContentProvider serving a real folder, [root]:
// document id "primary:<path>" is <root>/<path>. It lists a tree's children, opens a document's file and
// gives its type; it is read-only.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class ExternalStorageDocuments : ContentProvider() {
    lateinit var root: File

    override fun onCreate() = true

    private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).removePrefix("primary:"))

    private fun mime(f: File) =
        if (f.isDirectory) Document.MIME_TYPE_DIR
        else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"

    /** The children of the document that a tree's children URI names: one row per entry. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Every URI is treated as a children query, so a plain document URI lists its children,
        // where the real provider returns the document's own row.
        val parentId = DocumentsContract.getDocumentId(uri).trimEnd('/')
        val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE)
        val cursor = MatrixCursor(cols)
        file(uri).listFiles().orEmpty().sortedBy { it.name }.forEach { f ->
            cursor.addRow(cols.map { col ->
                when (col) {
                    Document.COLUMN_DOCUMENT_ID -> "$parentId/${f.name}"
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    Document.COLUMN_MIME_TYPE -> mime(f)
                    Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                    Document.COLUMN_SIZE -> f.length()
                    else -> null
                }
            })
        }
        return cursor
    }

    /**
     * The mode is ignored, always read-only, where the real provider honors the mode asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String = mime(file(uri))

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")
}
