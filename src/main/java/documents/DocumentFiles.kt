/*
 * Finds PDF and Office documents on shared storage, copies a source into the app cache, and hands
 * files to other apps for viewing or sharing. Both finders work the same way: they gather storage
 * roots, walk them recursively into a raw list, and drop files whose canonical paths repeat. They
 * then add MediaStore rows that the walk did not already cover and sort the results newest first.
 * The seen-path and seen-URI sets are shared between the walk results and the MediaStore pass, so
 * a file reached both ways is listed once. Each result is a map with the keys uri, displayName,
 * size and dateModifiedMs.
 */
package documents

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.LinkedHashSet

/**
 * Copies content from a content URI, a file URI or a plain path into a new file in the cache
 * directory and returns its absolute path, or null when the source cannot be opened. Only the two
 * file branches catch open errors; errors from the content resolver or during the copy reach the
 * caller.
 */
fun copyToCache(context: Context, source: String, name: String): String? {
    // 构建目标文件名并处理特殊字符
    val displayName = name.trim().ifEmpty { "document.pdf" }
    // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe each become
    // an underscore, so "a/b:c.pdf" becomes "a_b_c.pdf".
    val safeName = displayName.replace("""[\\/:*?"<>|]""".toRegex(), "_")
    // The nanosecond prefix keeps repeated copies of the same name from overwriting each other.
    // Only the first 96 characters of the cleaned name are kept, which can cut off the extension
    // of a longer name; "a_b_c.pdf" copied at 123456 gives "123456_a_b_c.pdf".
    val destFileName = "${System.nanoTime()}_${safeName.take(96)}"
    
    // 获取目标文件
    val destinationFile = File(context.cacheDir, destFileName)
    
    val inputStream: InputStream? = when {
        source.startsWith("content://") -> {
            context.contentResolver.openInputStream(Uri.parse(source))
        }
        source.startsWith("file://") -> {
            // A file URI with no path part returns null from the whole function at once, before
            // any stream is opened.
            val path = Uri.parse(source).path ?: return null
            try {
                File(path).inputStream()
            } catch (e: Exception) {
                null
            }
        }
        else -> {
            try {
                File(source).inputStream()
            } catch (e: Exception) {
                null
            }
        }
    }

    // When no stream was opened, no destination file is created. Otherwise use closes both streams
    // even if the copy throws, and the path is returned only after a complete copy.
    return inputStream?.use { input ->
        FileOutputStream(destinationFile).use { output ->
            input.copyTo(output)
        }
        destinationFile.absolutePath
    }
}

/**
 * Lists files with the extensions .doc, .docx, .xls, .xlsx, .ppt and .pptx by combining a
 * directory walk with a MediaStore query, newest first.
 */
fun findOfficeDocuments(context: Context): List<Map<String, Any?>> {
    // On Android 11 and later, without all-files access the function returns an empty list and
    // neither walks storage nor queries MediaStore.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
        return emptyList()
    }

    val rawFiles = ArrayList<File>()
    val scannedDirs = LinkedHashSet<String>()
    // One visited set is shared across all roots, so a root nested inside an earlier root, such as
    // Downloads under the external storage root, is not walked twice.
    for (root in getStorageRoots(context)) {
        scanOfficeFiles(root, rawFiles, scannedDirs, 0)
    }

    val distinctFiles = ArrayList<File>()
    val distinctSeen = HashSet<String>()
    for (file in rawFiles) {
        // Files are keyed by canonical path, so the same file reached through two different paths
        // appears once; when canonicalization throws, the absolute path is used as the key
        // instead.
        val key = try { file.canonicalPath } catch (_: Exception) { file.absolutePath }
        if (distinctSeen.add(key)) {
            distinctFiles.add(file)
        }
    }

    // Both sets carry over into the MediaStore pass below, where a row is skipped if its resolved
    // file has a canonical path in seenPaths or a file URI in seenUris.
    val seenPaths = LinkedHashSet<String>()
    val seenUris = LinkedHashSet<String>()
    val results = ArrayList<MutableMap<String, Any?>>()

    for (file in distinctFiles) {
        val path = try { file.canonicalPath } catch (_: Exception) { file.absolutePath }
        seenPaths.add(path)

        // Walked files are reported as file URIs built from the path as found, with size taken
        // from the file length and time from lastModified in milliseconds.
        val uri = Uri.fromFile(file).toString()
        seenUris.add(uri)

        results.add(
            mutableMapOf(
                "uri" to uri,
                "displayName" to file.name,
                "size" to file.length(),
                "dateModifiedMs" to file.lastModified()
            )
        )
    }

        // The MediaStore pass can add documents that MediaStore lists but the walk did not keep,
        // such as files inside unreadable directories or beyond the walk's depth limit.
        val collections = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.RELATIVE_PATH
        )
    // The first three arguments bind to the MIME_TYPE tests, and the six LIKE patterns bind to the
    // lowercased display-name tests, in the same order as the placeholders in the selection string
    // below.
    val selectionArgs = arrayOf(
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-powerpoint",
        "%.doc",
        "%.docx",
        "%.xls",
        "%.xlsx",
        "%.ppt",
        "%.pptx"
    )
        // This only orders the rows as they are read; the final result is sorted again at the end.
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"

        context.contentResolver.query(
            collections,
            projection,
        "${MediaStore.Files.FileColumns.MIME_TYPE} = ? OR " +
            "${MediaStore.Files.FileColumns.MIME_TYPE} = ? OR " +
            "${MediaStore.Files.FileColumns.MIME_TYPE} = ? OR " +
            "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE ? OR " +
            "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE ? OR " +
            "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE ? OR " +
            "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE ? OR " +
            "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE ? OR " +
            "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE ?",
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            // The ID and name columns must exist or getColumnIndexOrThrow throws. The other
            // columns are optional and come back as -1 when absent, which the reads below check
            // before use.
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
            val modCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
            val dataCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            val relCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH)

            // Used only to rebuild a path from RELATIVE_PATH when the DATA column gives no usable
            // file.
            val externalRoot = android.os.Environment.getExternalStorageDirectory()

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                val name = cursor.getString(nameCol) ?: "document"
                val nameLower = name.lowercase()

                // Rows matched only by MIME type still need an Office extension, so a row with the
                // Word MIME type named "letter" is skipped.
                val isOfficeByName = nameLower.endsWith(".doc") ||
                    nameLower.endsWith(".docx") ||
                    nameLower.endsWith(".xls") ||
                    nameLower.endsWith(".xlsx") ||
                    nameLower.endsWith(".ppt") ||
                    nameLower.endsWith(".pptx")
                if (!isOfficeByName) continue

                // A missing or null size or date becomes 0. DATE_MODIFIED holds seconds, so 1,000
                // becomes 1,000,000 milliseconds.
                val size = if (sizeCol >= 0 && !cursor.isNull(sizeCol)) cursor.getLong(sizeCol) else 0L
                val modifiedMs = (if (modCol >= 0 && !cursor.isNull(modCol)) cursor.getLong(modCol) else 0L) * 1000L

                val dataPath = if (dataCol >= 0 && !cursor.isNull(dataCol)) cursor.getString(dataCol) else null
                var file: File? = dataPath?.let { File(it) }
                // On Android 10 and later, when DATA is absent or does not name an existing
                // regular file, the path is rebuilt from the storage root, the relative path and
                // the display name.
                if ((file == null || !file.isFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && relCol >= 0 && externalRoot != null) {
                    val relativePath = cursor.getString(relCol)?.trim() ?: ""
                    // Slashes are trimmed from both ends, so "Download/Docs/" resolves to
                    // root/Download/Docs/name, and an empty relative path puts the file directly
                    // under the root.
                    val relClean = relativePath.trim('/')
                    file = if (relClean.isEmpty()) {
                        File(externalRoot, name)
                    } else {
                        File(File(externalRoot, relClean), name)
                    }
                }

                // When a real file is found, the entry uses a file URI and the file's own length
                // and modification time rather than the MediaStore values, so it matches the
                // walked entries.
                if (file != null && file.isFile) {
                    try {
                        val path = file.canonicalPath
                        // A file already listed by the walk, or by an earlier row, is skipped
                        // entirely here, without falling back to a content URI.
                        if (!seenPaths.add(path)) continue
                        val uri = Uri.fromFile(file).toString()
                        if (!seenUris.add(uri)) continue
                        results.add(
                            mutableMapOf(
                                "uri" to uri,
                                "displayName" to name,
                                "size" to file.length(),
                                "dateModifiedMs" to file.lastModified()
                            )
                        )
                        // If canonicalization throws, control leaves the try block and the row
                        // falls through to the content URI entry below.
                        continue
                    } catch (_: Exception) {
                    }
                }

                // A row with no resolvable file is listed by its MediaStore content URI, which is
                // the collection URI with the row ID appended, and keeps the MediaStore size and
                // time.
                val uri = ContentUris.withAppendedId(collections, id).toString()
                if (seenUris.add(uri)) {
                    results.add(
                        mutableMapOf(
                            "uri" to uri,
                            "displayName" to name,
                            "size" to size,
                            "dateModifiedMs" to modifiedMs
                        )
                    )
                }
            }
        }

    // Entries from both sources are ordered newest first. A missing or non-Long time counts as 0,
    // and entries with equal times keep their insertion order.
    return results.sortedByDescending { (it["dateModifiedMs"] as? Long) ?: 0L }
}

/**
 * Lists PDF files the same way as the Office finder: a directory walk, then canonical-path
 * deduplication, then the MediaStore pass in addPdfsFromMediaStore.
 */
fun findPdfDocuments(context: Context): List<Map<String, Any?>> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
        return emptyList()
    }

    val rawFiles = ArrayList<File>()
    val scannedDirs = LinkedHashSet<String>()
    for (root in getStorageRoots(context)) {
        scanPdfFiles(root, rawFiles, scannedDirs, 0)
    }

    val distinctFiles = ArrayList<File>()
    val distinctSeen = HashSet<String>()
    for (file in rawFiles) {
        val key = try { file.canonicalPath } catch (_: Exception) { file.absolutePath }
        if (distinctSeen.add(key)) {
            distinctFiles.add(file)
        }
    }

    val seenPaths = LinkedHashSet<String>()
    val seenUris = LinkedHashSet<String>()
    val results = ArrayList<MutableMap<String, Any?>>()

    for (file in distinctFiles) {
        val path = try { file.canonicalPath } catch (_: Exception) { file.absolutePath }
        seenPaths.add(path)

        val uri = Uri.fromFile(file).toString()
        seenUris.add(uri)

        results.add(
            mutableMapOf(
                "uri" to uri,
                "displayName" to file.name,
                "size" to file.length(),
                "dateModifiedMs" to file.lastModified()
            )
        )
    }

    // The sets filled by the walk are passed in so that the MediaStore pass skips files already
    // listed.
    addPdfsFromMediaStore(context, seenPaths, results, seenUris)

    return results.sortedByDescending { (it["dateModifiedMs"] as? Long) ?: 0L }
}

/**
 * Opens an existing regular file in another app through an ACTION_VIEW intent and returns whether
 * an activity was started; a missing path or a directory returns false before any intent is built.
 */
fun openWithViewer(context: Context, path: String): Boolean {
    val file = File(path)
    if (!file.exists() || !file.isFile) {
        return false
    }

    // The file must lie under a path configured for this FileProvider authority, otherwise
    // getUriForFile throws, and that exception is not caught here.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
    val extension = file.name.substringAfterLast('.', "").lowercase()
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"

    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK allows the activity to start from a context that is not an Activity, and the
        // read grant lets the viewer open the content URI.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // Only the absence of a matching activity is turned into false; other failures propagate.
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}


fun shareFiles(activity: Activity, paths: List<String>) {
    val context = activity.applicationContext
    val authority = "${activity.packageName}.fileprovider"
    
    val files = paths.map { path -> File(path) }
    for (file in files) {
        // Every path is checked before any URI is built or any intent started, so one missing file
        // aborts the whole share with IllegalArgumentException.
        if (!file.exists() || !file.isFile) {
            throw IllegalArgumentException("文件不存在或不可读")
        }
    }

    // 获取文件的 URI 和 MIME 类型
    val uris: ArrayList<Uri> = if (files.size == 1) {
        // The single-file branch builds and starts its own chooser and then returns, so the code
        // after the if-else runs only for more than one file.
        val file = files[0]
        val uri = FileProvider.getUriForFile(context, authority, file)
        val extension = file.name.substringAfterLast('.', "").lowercase()
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"

        // 创建分享 Intent
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND

            // The calling package is stored under both the androidx and the support-library extra
            // keys, so a receiver reading either key sees the same value.
            val callingPackageExtra = "androidx.core.app.EXTRA_CALLING_PACKAGE"
            val callingPackageExtraLegacy = "android.support.v4.app.EXTRA_CALLING_PACKAGE"
            putExtra(callingPackageExtra, activity.packageName)
            putExtra(callingPackageExtraLegacy, activity.packageName)

            addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

            // The loop follows ContextWrapper base contexts until it meets an Activity; because it
            // starts from activity itself, it stops at the first check.
            var current: Context? = activity
            var callingActivity: Activity? = null
            while (current is android.content.ContextWrapper) {
                if (current is Activity) {
                    callingActivity = current
                    break
                }
                current = current.baseContext
            }
            if (callingActivity != null) {
                val activityComponent = callingActivity.componentName
                val callingActivityExtra = "androidx.core.app.EXTRA_CALLING_ACTIVITY"
                val callingActivityExtraLegacy = "android.support.v4.app.EXTRA_CALLING_ACTIVITY"
                putExtra(callingActivityExtra, activityComponent)
                putExtra(callingActivityExtraLegacy, activityComponent)
            }

            setType(mimeType)
            // Here streams holds exactly the one URI, so the ACTION_SEND branch below sets
            // EXTRA_STREAM to it.
            val streams: ArrayList<Uri>? = if (uri != null) {
                ArrayList<Uri>().also { it.add(uri) }
            } else {
                null
            }
            if (streams != null && streams.size > 1) {
                action = Intent.ACTION_SEND_MULTIPLE
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
                ShareStreams.attach(this, streams)
            } else {
                action = Intent.ACTION_SEND
                if (streams != null && streams.isNotEmpty()) {
                    putExtra(Intent.EXTRA_STREAM, streams[0])
                    ShareStreams.attach(this, streams)
                } else {
                    removeExtra(Intent.EXTRA_STREAM)
                    clipData = null
                    flags = flags and Intent.FLAG_GRANT_READ_URI_PERMISSION.inv()
                }
            }
        }

        // 显示分享选择器
        activity.startActivity(
            Intent.createChooser(
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "分享"
            )
        )
        return
    } else {
        // For several files, each path becomes a FileProvider URI, in the same order as paths.
        files.mapTo(ArrayList<Uri>(files.size)) { file ->
            FileProvider.getUriForFile(context, authority, file)
        }
    }

    // 获取文件的 MIME 类型
    val extension = files[0].name.substringAfterLast('.', "").lowercase()
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"

    // 创建分享 Intent
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND

        // Same extras, flags and calling-activity lookup as in the single-file branch.
        val callingPackageExtra = "androidx.core.app.EXTRA_CALLING_PACKAGE"
        val callingPackageExtraLegacy = "android.support.v4.app.EXTRA_CALLING_PACKAGE"
        putExtra(callingPackageExtra, activity.packageName)
        putExtra(callingPackageExtraLegacy, activity.packageName)

        addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)

        var current: Context? = activity
        var callingActivity: Activity? = null
        while (current is android.content.ContextWrapper) {
            if (current is Activity) {
                callingActivity = current
                break
            }
            current = current.baseContext
        }
        if (callingActivity != null) {
            val activityComponent = callingActivity.componentName
            val callingActivityExtra = "androidx.core.app.EXTRA_CALLING_ACTIVITY"
            val callingActivityExtraLegacy = "android.support.v4.app.EXTRA_CALLING_ACTIVITY"
            putExtra(callingActivityExtra, activityComponent)
            putExtra(callingActivityExtraLegacy, activityComponent)
        }

        setType(mimeType)
        // streams copies uris one by one, so it is null only when uris is empty; otherwise it has
        // the same size and order.
        var streams: ArrayList<Uri>? = null
        for (uri in uris) {
            if (streams == null) {
                streams = ArrayList()
            }
            streams.add(uri)
        }
        // With two or more URIs, the list goes into EXTRA_STREAM as a parcelable list and
        // ShareStreams.attach is called with it.
        if (streams != null && streams.size > 1) {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
            ShareStreams.attach(this, streams)
        } else {
            action = Intent.ACTION_SEND
            if (streams != null && streams.isNotEmpty()) {
                putExtra(Intent.EXTRA_STREAM, streams[0])
                ShareStreams.attach(this, streams)
            } else {
                removeExtra(Intent.EXTRA_STREAM)
                clipData = null
                flags = flags and Intent.FLAG_GRANT_READ_URI_PERMISSION.inv()
            }
        }
    }

    // 多文件分享处理
    if (uris.size > 1) {
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        shareIntent.type = "*/*"
    }

    activity.startActivity(
        Intent.createChooser(
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "分享"
        )
    )
}

/**
 * Appends a MediaStore entry keyed by its content URI (the collection URI with the ID appended),
 * unless that URI is already in seenUris; it records the URI there and keeps the size and time
 * given by the caller.
 */
fun addMediaEntry(
    collection: Uri,
    id: Long,
    name: String,
    size: Long,
    modifiedMs: Long,
    seenUris: LinkedHashSet<String>,
    results: ArrayList<MutableMap<String, Any?>>
) {
    val uri = ContentUris.withAppendedId(collection, id).toString()
    if (!seenUris.add(uri)) {
        return
    }
    results.add(
        mutableMapOf(
            "uri" to uri,
            "displayName" to name,
            "size" to size,
            "dateModifiedMs" to modifiedMs
        )
    )
}

/**
 * Adds PDF rows from MediaStore to results. It prefers a file URI when the row resolves to an
 * existing file not already in seenPaths or seenUris, and otherwise falls back to the row's
 * content URI.
 */
fun addPdfsFromMediaStore(
    context: Context,
    seenPaths: LinkedHashSet<String>,
    results: ArrayList<MutableMap<String, Any?>>,
    seenUris: LinkedHashSet<String>
) {
    val collection = MediaStore.Files.getContentUri("external")
    val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.RELATIVE_PATH
    )
    // The LIKE pattern matches names ending in ".pdf" after lowercasing, so "Scan.PDF" matches;
    // rows with the PDF MIME type match whatever their name.
    val selection = "${MediaStore.Files.FileColumns.MIME_TYPE} = ? OR " +
        "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE ?"
    val selectionArgs = arrayOf("application/pdf", "%.pdf")
    val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"

    context.contentResolver.query(collection, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
        // ID and name are required columns; size, date, data and relative path may be absent and
        // then read as -1.
        val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
        val sizeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
        val modCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
        val dataCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
        val relCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH)

        val externalRoot = Environment.getExternalStorageDirectory()

        while (cursor.moveToNext()) {
            val id = cursor.getLong(idCol)
            val name = cursor.getString(nameCol) ?: "document.pdf"
            val size = if (sizeCol >= 0 && !cursor.isNull(sizeCol)) cursor.getLong(sizeCol) else 0L
            // Missing values become 0, and DATE_MODIFIED seconds are scaled to milliseconds, so
            // 1,000 becomes 1,000,000.
            val modifiedMs = (if (modCol >= 0 && !cursor.isNull(modCol)) cursor.getLong(modCol) else 0L) * 1000L

            val dataPath = if (dataCol >= 0 && !cursor.isNull(dataCol)) cursor.getString(dataCol) else null
            var file: File? = dataPath?.let { File(it) }
            // On Android 10 and later, a missing or non-file DATA path is replaced by one rebuilt
            // from the external root, the trimmed relative path and the display name.
            if ((file == null || !file.isFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && relCol >= 0 && externalRoot != null) {
                val relativePath = cursor.getString(relCol)?.trim() ?: ""
                val relClean = relativePath.trim('/')
                // When both the relative path and the name are empty, file keeps its earlier value
                // from DATA.
                if (relativePath.isNotEmpty() || name.isNotEmpty()) {
                    file = if (relClean.isEmpty()) {
                        File(externalRoot, name)
                    } else {
                        File(File(externalRoot, relClean), name)
                    }
                }
            }

            // A file path is used only when the display name itself ends in ".pdf", so a PDF row
            // named "scan" with no extension goes to the content URI entry even if its file
            // exists.
            if (file != null && file.isFile && name.endsWith(".pdf", ignoreCase = true)) {
                try {
                    val path = file.canonicalPath
                    // A file already listed by the walk or by an earlier row is skipped without
                    // adding a content URI entry.
                    if (!seenPaths.add(path)) continue
                    val uri = Uri.fromFile(file).toString()
                    if (!seenUris.add(uri)) continue
                    results.add(
                        mutableMapOf(
                            "uri" to uri,
                            "displayName" to name,
                            "size" to file.length(),
                            "dateModifiedMs" to file.lastModified()
                        )
                    )
                    continue
                } catch (_: Exception) {
                }
            }

            // Reached when no file was resolved, the name lacks ".pdf", or canonicalization threw;
            // addMediaEntry then drops the row if its content URI was already seen.
            addMediaEntry(collection, id, name, size, modifiedMs, seenUris, results)
        }
    }
}

/**
 * Collects existing storage directories to walk, in this order: each volume directory on Android
 * 11 and later, the external storage root, then the public Downloads and Documents directories.
 */
fun getStorageRoots(context: Context): List<File> {
    // The ordered set drops repeats of equal File paths while keeping first-seen order; nested
    // roots are left to the walk's visited set.
    val roots = LinkedHashSet<File>()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Volumes whose directory is null or does not exist are skipped.
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        for (volume in storageManager.storageVolumes) {
            val directory = volume.directory
            if (directory != null && directory.exists()) {
                roots.add(directory)
            }
        }
    }

    val externalRoot = Environment.getExternalStorageDirectory()
    if (externalRoot != null && externalRoot.exists()) {
        roots.add(externalRoot)
    }

    // These public directories are usually under the external root, so the walk usually reaches
    // them first, and the visited set then stops them from being walked again.
    val defaultRoots = listOf(
        Environment.DIRECTORY_DOWNLOADS,
        Environment.DIRECTORY_DOCUMENTS
    )

    for (type in defaultRoots) {
        val directory = Environment.getExternalStoragePublicDirectory(type)
        if (directory != null && directory.exists()) {
            roots.add(directory)
        }
    }

    // The returned list keeps the set's insertion order.
    return roots.toList()
}

/**
 * Recursively collects readable regular files ending in ".pdf", in any letter case, under dir into
 * out, descending at most 128 levels below the starting root.
 */
fun scanPdfFiles(
    dir: File,
    out: ArrayList<File>,
    visitedDirs: LinkedHashSet<String>,
    depth: Int
) {
    // The root is depth 0, so directories down to depth 128 are listed and deeper ones are
    // ignored.
    if (depth > 128) return

    // A directory whose canonical path cannot be resolved is skipped. Keying visits by canonical
    // path stops symbolic-link loops and overlapping roots from being walked more than once.
    val canonical = try { dir.canonicalPath } catch (_: Exception) { return }
    if (!visitedDirs.add(canonical)) return

    // A null result from listFiles ends this branch, and a SecurityException is treated the same
    // way.
    val children = try { dir.listFiles() } catch (_: SecurityException) { null } ?: return

    for (child in children) {
        try {
            // Unreadable entries are skipped whether file or directory, and a SecurityException on
            // one child skips only that child.
            if (!child.canRead()) continue
            if (child.isDirectory) {
                scanPdfFiles(child, out, visitedDirs, depth + 1)
            } else if (child.isFile && child.name.endsWith(".pdf", ignoreCase = true)) {
                out.add(child)
            }
        } catch (_: SecurityException) {
        }
    }
}

/**
 * Same walk as scanPdfFiles, but it keeps files with Office extensions and stops after 64 levels
 * below the root.
 */
fun scanOfficeFiles(
    dir: File,
    out: ArrayList<File>,
    visitedDirs: LinkedHashSet<String>,
    depth: Int
) {
    if (depth > 64) return

    val canonical = try { dir.canonicalPath } catch (_: Exception) { return }
    if (!visitedDirs.add(canonical)) return

    val children = try { dir.listFiles() } catch (_: SecurityException) { null } ?: return

    for (child in children) {
        try {
            if (!child.canRead()) continue
            if (child.isDirectory) {
                scanOfficeFiles(child, out, visitedDirs, depth + 1)
                continue
            }
            if (!child.isFile) continue

            // Lowercasing makes the check case-insensitive, so "Budget.XLSX" is kept, while a name
            // such as "notes.docm" is not.
            val lower = child.name.lowercase()
            val isOffice = lower.endsWith(".doc") ||
                lower.endsWith(".docx") ||
                lower.endsWith(".xls") ||
                lower.endsWith(".xlsx") ||
                lower.endsWith(".ppt") ||
                lower.endsWith(".pptx")
            if (isOffice) {
                out.add(child)
            }
        } catch (_: SecurityException) {
        }
    }
}
