/*
 * Stand-in for the content server that keeps the backups (the app's BackupApi) and the uploaded content (voice
 * notes): the handshake hands out a
 * content id, uploads are assembled from their Content-Range parts and kept per account and content type,
 * and the backup information answers the date and size of what it holds. Requests without a known account
 * in the Authorization header, and backups over the size limit, get the error body the app parses.
 */
package com.motorola.ptt.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class ContentServer(
    /** Account name to password: the accounts whose backups this server keeps. */
    private val accounts: Map<String, String>,
    /** The largest backup (in bytes) the server takes. */
    var maxSize: Long = 100L * 1024 * 1024
) : StubServer() {

    /** A finished backup: the assembled bytes and when it was completed (epoch millis). */
    class Backup(val bytes: ByteArray, val date: Long)

    private class Upload(val account: String, val ctype: String, var data: ByteArray? = null,
                         val received: MutableList<LongRange> = mutableListOf())

    private val uploads = HashMap<String, Upload>()
    private val backups = HashMap<Pair<String, String>, Backup>()

    /** The latest backup of [ctype] (e.g. "backup_database") kept for [account], if any. */
    @Synchronized
    fun backup(account: String, ctype: String): Backup? = backups[account to ctype]

    init {
        handle("/v2/backupInformation") { exchange -> synchronized(this) { information(exchange) } }
        handle("/v2/handshake") { exchange -> synchronized(this) { handshake(exchange) } }
        handle("/v2/contentUpload") { exchange -> synchronized(this) { upload(exchange) } }
    }

    private fun information(exchange: HttpExchange) {
        val account = account(exchange) ?: return error(exchange, 401, UNAUTHORIZED)
        val database = backups[account to DATABASE]
        val content = backups[account to CONTENT]
        if (database == null && content == null) return error(exchange, 404, MISSING_BACKUPS)
        val reply = JSONObject()
        database?.let { reply.put("databaseBackup", details(it)) }
        content?.let { reply.put("contentBackup", details(it)) }
        reply(exchange, 200, reply.toString())
    }

    private fun handshake(exchange: HttpExchange) {
        val account = account(exchange) ?: return error(exchange, 401, UNAUTHORIZED)
        val ctype = ctype(exchange) ?: return error(exchange, 400, BAD_REQUEST)
        val contentId = UUID.randomUUID().toString()
        uploads[contentId] = Upload(account, ctype)
        exchange.responseHeaders.set("Content-Info", JSONObject().put("contentId", contentId).toString())
        reply(exchange, 200, "{}")
    }

    private fun upload(exchange: HttpExchange) {
        val account = account(exchange) ?: return error(exchange, 401, UNAUTHORIZED)
        val info = contentInfo(exchange) ?: return error(exchange, 400, BAD_REQUEST)
        val upload = uploads[info.optString("contentId")]
        if (upload == null || upload.account != account || upload.ctype != decode(info.optString("ctype"))) {
            return error(exchange, 400, BAD_REQUEST)
        }
        val range = RANGE.matchEntire(exchange.requestHeaders.getFirst("Content-Range") ?: "")
            ?: return error(exchange, 400, BAD_REQUEST)
        val (first, last, total) = range.destructured.toList().map { it.toLong() }
        if (total > maxSize) return error(exchange, 413, FILE_TOO_LARGE)
        val part = part(exchange) ?: return error(exchange, 400, BAD_REQUEST)
        if (first > last || last >= total || part.size.toLong() != last - first + 1) {
            return error(exchange, 400, BAD_REQUEST)
        }
        val data = upload.data ?: ByteArray(total.toInt()).also { upload.data = it }
        if (data.size.toLong() != total) return error(exchange, 400, BAD_REQUEST)
        part.copyInto(data, first.toInt())
        upload.received.add(first..last)
        if (covered(upload.received) == total) {
            backups[account to upload.ctype] = Backup(data, System.currentTimeMillis())
            uploads.remove(info.optString("contentId"))
        }
        reply(exchange, 200, "")
    }

    private fun details(backup: Backup) =
        JSONObject().put("date", backup.date.toString()).put("size", backup.bytes.size.toLong())

    private fun covered(ranges: List<LongRange>): Long {
        var count = 0L
        var end = -1L
        for (range in ranges.sortedBy { it.first }) {
            val start = maxOf(range.first, end + 1)
            if (range.last >= start) count += range.last - start + 1
            end = maxOf(end, range.last)
        }
        return count
    }

    private fun account(exchange: HttpExchange): String? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Basic ")) return null
        val pair = try {
            String(Base64.getDecoder().decode(header.removePrefix("Basic ").trim()))
        } catch (e: IllegalArgumentException) {
            return null
        }
        val name = pair.substringBefore(':')
        return name.takeIf { accounts.containsKey(it) && accounts[it] == pair.substringAfter(':', "") }
    }

    private fun contentInfo(exchange: HttpExchange): JSONObject? = try {
        JSONObject(exchange.requestHeaders.getFirst("Content-Info") ?: "")
    } catch (e: Exception) {
        null
    }

    private fun ctype(exchange: HttpExchange): String? = decode(contentInfo(exchange)?.optString("ctype"))

    private fun decode(ctype: String?): String? = try {
        String(Base64.getDecoder().decode(ctype ?: "")).takeIf { it.isNotEmpty() }
    } catch (e: IllegalArgumentException) {
        null
    }

    /** The bytes of the multipart part named "body". */
    private fun part(exchange: HttpExchange): ByteArray? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
        val body = body(exchange)
        val delimiter = "--$boundary".toByteArray()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headersEnd < 0) return null
            val headers = String(body, start, headersEnd - start)
            val next = indexOf(body, "\r\n--$boundary".toByteArray(), headersEnd + 4)
            if (next < 0) return null
            if (headers.contains("name=\"body\"")) return body.copyOfRange(headersEnd + 4, next)
            start = next + 2
        }
        return null
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun error(exchange: HttpExchange, status: Int, code: String) =
        reply(exchange, status, JSONObject().put("code", code).put("message", MESSAGES[code]).toString())

    companion object {
        const val DATABASE = "backup_database"
        const val CONTENT = "backup_content"
        private const val BAD_REQUEST = "00"
        private const val MISSING_BACKUPS = "07"
        private const val FILE_TOO_LARGE = "08"
        private const val UNAUTHORIZED = "FD"
        private val RANGE = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
        private val MESSAGES = mapOf(BAD_REQUEST to "Bad request", MISSING_BACKUPS to "No backup",
            FILE_TOO_LARGE to "Backup too large", UNAUTHORIZED to "Unauthorized")
    }
}
