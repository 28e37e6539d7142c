/*
 * Finds a human-readable size for a download URL and passes it to the callback on the main
 * dispatcher. It tries three sources in order: scraping the HTML of hubcloud pages, the
 * Content-Length of a HEAD request, and a small ranged GET whose Content-Range total, or whose
 * Content-Length when the server answers 200, gives the full size. Any exception, or no source
 * yielding a positive length, leaves the text "Unknown". The OkHttp calls use blocking execute()
 * and the function does not switch dispatcher before them, so the calling coroutine's dispatcher
 * determines which thread blocks.
 */
package com.dortedor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun fetchFileSize(url: String, activity: MovieDetailActivity, callback: (String) -> Unit) {
    // "Unknown" also serves as the signal checked later to decide whether the header-based lookups
    // still need to run.
    var finalSize = "Unknown"
    try {
        val client = MovieDetailActivity.httpClient
        // Hubcloud pages show the size in their HTML, so try scraping it first
        if (url.contains("hubcloud", ignoreCase = true)) {
            val reqGet = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36").get().build()
            val resGet = try { client.newCall(reqGet).execute() } catch (e: Exception) { null }
            if (resGet?.isSuccessful == true) {
                val html = resGet.body?.string()
                if (html != null) {
                    // Matches the label, then lazily the first number with a unit, e.g. "File
                    // Size: 1.4 GB" gives "1.4 GB"; without DOT_MATCHES_ALL the label and size
                    // must sit on the same line.
                    val match = Regex("File\\s*Size.*?([0-9.]+\\s*(?:GB|MB|KB))", RegexOption.IGNORE_CASE).find(html)
                    if (match != null) finalSize = match.groupValues[1].trim()
                }
            }
            resGet?.close()
        }

        if (finalSize == "Unknown") {
            val reqHead = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36").head().build()
            val resHead = try { client.newCall(reqHead).execute() } catch (e: Exception) { null }

            var cl: Long? = null
            if (resHead?.isSuccessful == true) {
                // A missing or non-numeric header leaves cl null, which triggers the range
                // request.
                cl = resHead.header("Content-Length")?.toLongOrNull()
                resHead.close()
            }

            // No usable Content-Length from HEAD: request a small byte range and read the total from Content-Range
            if (cl == null || cl <= 0L) {
                resHead?.close()
                val reqRange = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .header("Range", "bytes=0-100")
                    .get()
                    .build()
                val resRange = try { client.newCall(reqRange).execute() } catch (e: Exception) { null }
                if (resRange?.isSuccessful == true) {
                    val contentRange = resRange.header("Content-Range")
                    if (contentRange != null) {
                        // For "bytes 0-100/734003200" the total is 734003200; a "*" total fails to
                        // parse and leaves cl unchanged.
                        val total = contentRange.substringAfterLast("/").trim().toLongOrNull()
                        if (total != null) cl = total
                    } else if (resRange.code == 200) {
                        cl = resRange.header("Content-Length")?.toLongOrNull()
                    }
                    resRange.close()
                } else {
                    resRange?.close()
                }
            }

            if (cl != null && cl > 0L) {
                // Zero or negative lengths are excluded, so the result stays "Unknown" instead of
                // showing an empty size.
                finalSize = activity.formatFileSize(cl)
            }
        }
    } catch (e: Exception) {
        finalSize = "Unknown"
    }
    // The callback runs exactly once on the main thread, including the failure path.
    withContext(Dispatchers.Main) { callback(finalSize) }
}
