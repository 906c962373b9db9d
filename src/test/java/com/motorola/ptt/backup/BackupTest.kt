/*
 * Drives the backup screen and its repository against a stub content server under Robolectric.
 * Each test registers an account whose name and password the server accepts, points the
 * content-server preference at the server's URL, and gives the active network a Wi-Fi transport.
 * The main test inserts a conversation, writes files into the repository's external folder and
 * records a voice note. It then presses backup twice, first under a size limit the content exceeds
 * and then under a high one, and reads the uploaded database JSON and content zip back from the
 * server. Other tests call the repository's upload directly to map server errors, and write a
 * progress request body into an in-memory buffer.
 */
package com.motorola.ptt.backup

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.MediatorLiveData
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.backup.remote.BackupProgressRequestBody
import com.motorola.ptt.backup.repository.BackupRepository
import com.motorola.ptt.backup.view.BackupActivity
import com.motorola.ptt.conversation.ConversationActivity
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.stubs.ContentServer
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.waitFor
import java.io.File
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.ZipInputStream
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import kotlin.random.Random

// BackupRepository keeps its folders in statics from the first test that loads it (one process, one
// app folder), so the test that backs up files runs first.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BackupTest {

    /**
     * The cast to MainApp throws if Robolectric's application is any other class.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApp
    /**
     * The account's name is also the key in the server's credential map, so uploads made as this
     * account are accepted until the account is removed.
     */
    private val account = Account("100*1*1", app.packageName)
    /**
     * JUnit builds a new instance for every test method, so each test gets its own running server,
     * and tearDown stops it.
     */
    private val server = ContentServer(mapOf(account.name to "secret")).start() as ContentServer

    @Before
    fun setUp() {
        // The password matches the server's map; serverErrorCodesMapToTheirErrors removes this
        // account to get an unauthorized reply.
        AccountManager.get(app).addAccountExplicitly(account, "secret", null)
        // commit() writes synchronously, so a screen or repository created afterwards in the test
        // already reads the stub server's URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("preference_content_server_address", server.url).commit()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Code that looks up the active network's capabilities sees a Wi-Fi transport.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup() takes the activity through create, start and resume. The wait ends once the
     * latest-backup progress bar is gone, so callers only see the screen after its first lookup
     * has finished.
     */
    private fun openScreen(): View {
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val view = activity.findViewById<View>(android.R.id.content)
        waitFor("the latest backup") {
            view.findViewById<View>(R.id.progress_bar_last_backup).visibility == View.GONE
        }
        return view
    }

    /**
     * Button extends TextView, so this also reads a button's label, as the retry check does.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsNoBackupBeforeTheFirst() {
        val view = openScreen()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.group_backup_error).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.group_backup).visibility)
        assertEquals(app.getString(R.string.no_backup_upload_title), view.text(R.id.text_view_backup_error_title))
        assertEquals(true, view.findViewById<Button>(R.id.btn_backup_now).isEnabled)
    }

    @Test
    fun backUpNowUploadsTheDatabaseAndTheContentWithinTheLimit() {
        // This row must come back in the database JSON's "conversation" array with this address.
        app.contentResolver.insert(NdmContract.CONVERSATION_URI, ContentValues().apply { put("address", "100*1*2") })
        // EXTERNAL_DIR is private and static, so it is read by reflection; files written under it
        // are the ones the repository zips as content.
        val external = BackupRepository::class.java.getDeclaredField("EXTERNAL_DIR")
            .apply { isAccessible = true }.get(null) as String
        // The fixed seed gives the same 1,100,000 bytes each run, about 1.05 MiB, which is
        // consistent with the "1MB" size label expected at the end.
        val photo = Random(7).nextBytes(1_100_000)
        File(external, "PTT/photo.jpg").apply { parentFile!!.mkdirs() }.writeBytes(photo)
        File(external, "shared_contacts/a.vcf").apply { parentFile!!.mkdirs() }.writeText("BEGIN:VCARD")
        // a voice note recorded in a conversation
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // RECORD_AUDIO is granted before this, since without it the voice-note button records
        // nothing.
        val button = Robolectric.buildActivity(ConversationActivity::class.java, Intent(app, ConversationActivity::class.java)
            .putExtra(PttUtils.EXTRA_ADDRESS, "100*1*2")).setup().get().findViewById<View>(R.id.voice_note_button)
        val now = SystemClock.uptimeMillis()
        // A press and a release 100 ms apart record one voice note, which must show up in the zip
        // under /PTT/voice_notes/.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // A limit far below the content's size makes the server refuse the upload.
        server.maxSize = 10
        val view = openScreen()

        // over the server's limit: the error screen, and a retry
        view.findViewById<Button>(R.id.btn_backup_now).performClick()
        waitFor("the error screen") {
            view.text(R.id.text_view_backup_error_title) == app.getString(R.string.backup_size_big_title)
        }
        assertEquals(app.getString(R.string.backup_size_big_mb_description, "100"),
            view.text(R.id.text_view_backup_error_description))
        assertEquals(app.getString(R.string.retry_label), view.text(R.id.btn_backup_now))
        // After the refusal not even the database part is stored.
        assertEquals(null, server.backup(account.name, ContentServer.DATABASE))

        // 100 × 1024 × 1024 = 104,857,600 bytes, well above the roughly 1.1 MB of content.
        server.maxSize = 100L * 1024 * 1024
        // Moving the main looper's clock forward runs any delayed main-thread work posted after
        // the failure before the retry click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view.findViewById<Button>(R.id.btn_backup_now).performClick()
        // Both conditions are needed: the content part is on the server, and the screen has
        // switched to the result view showing the size title.
        waitFor("the content backup") {
            server.backup(account.name, ContentServer.CONTENT) != null &&
                view.text(R.id.text_view_size_title) == app.getString(R.string.size_title)
        }

        val database = JSONObject(String(server.backup(account.name, ContentServer.DATABASE)!!.bytes))
        assertEquals("100*1*2", database.getJSONArray("conversation").getJSONObject(0).getString("address"))
        val content = server.backup(account.name, ContentServer.CONTENT)!!
        val files = HashMap<String, ByteArray>()
        // generateSequence stops when nextEntry returns null; each entry's bytes are read before
        // moving to the next.
        ZipInputStream(content.bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { files[it.name] = zip.readBytes() }
        }
        // The voice note's file name varies, so it is found by prefix; single() fails unless
        // exactly one entry matches.
        val voiceNote = files.keys.single { it.startsWith("/PTT/voice_notes/") }
        // The set must match exactly, so any extra file left in the external folder fails this.
        assertEquals(setOf("/PTT/photo.jpg", "/shared_contacts/a.vcf", voiceNote), files.keys)
        assertArrayEquals(photo, files["/PTT/photo.jpg"])
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.group_backup).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.group_upload_progress).visibility)
        assertEquals("1MB", view.text(R.id.text_view_size_description))
        // The time shown is the stored content's date formatted as HH:mm in the default locale.
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(content.date),
            view.text(R.id.text_view_time_description))
    }

    @Test
    fun serverErrorCodesMapToTheirErrors() {
        // The repository is used directly here, with no screen.
        val repository = BackupRepository(app)
        // Each call posts a minimal multipart part with a fixed range header and type, then polls
        // until the MediatorLiveData holds the mapped error code.
        fun upload(): ErrorCodes.Backup {
            val result = MediatorLiveData<ErrorCodes.Backup>()
            val part = MultipartBody.Part.createFormData("body", "database.json", "{}".toRequestBody())
            repository.uploadCall(false, "bytes 0-1/2", "unknown", result, part)
            waitFor("the upload result") { result.value != null }
            return result.value!!
        }

        // With the account registered, the stub answers these arguments as a bad request; once the
        // account is removed, the same call maps to UNAUTHORIZED.
        assertEquals(ErrorCodes.Backup.BAD_REQUEST, upload())
        AccountManager.get(app).removeAccountExplicitly(account)
        assertEquals(ErrorCodes.Backup.UNAUTHORIZED, upload())
    }

    @Test
    fun progressReportsEachChunkAndStops() {
        // toByte() wraps, so the 10,000 bytes repeat the values 0 to 255.
        val file = File(app.filesDir, "part.zip").apply { writeBytes(ByteArray(10_000) { it.toByte() }) }
        val reports = mutableListOf<Triple<Int, Long, Long>>()
        val sink = Buffer()

        BackupProgressRequestBody(file, { progress, sent, size -> reports.add(Triple(progress, sent, size)) })
            .writeTo(sink)
        // Idling the main looper lets the completion notification get posted.
        shadowOf(Looper.getMainLooper()).idle()

        assertArrayEquals(file.readBytes(), sink.readByteArray())
        // Progress is written in 4096-byte chunks and truncated to whole percent: 4096 of 10,000
        // gives 40, 8192 gives 81, and 10,000 gives 100.
        assertEquals(listOf(Triple(40, 4096L, 10_000L), Triple(81, 8192L, 10_000L), Triple(100, 10_000L, 10_000L)),
            reports)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.backup_upload_media_completed),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        var checks = 0
        val stopped = Buffer()
        // The stop check returns false on its first call and true from then on, so exactly one
        // 4096-byte chunk is written before writing stops.
        BackupProgressRequestBody(file, { _, _, _ -> }) { checks++ > 0 }.writeTo(stopped)
        assertEquals(4096L, stopped.size)
    }
}
