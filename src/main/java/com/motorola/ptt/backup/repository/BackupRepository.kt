/*
 * Backs up the app's data to a remote content server through Retrofit. A database backup dumps
 * several content-provider tables into one JSON file, and a content backup zips two folders of
 * external files. Both first do a handshake that yields a contentId, then upload the file as a
 * multipart request whose Content-Range covers the whole file. Each public call returns a LiveData
 * at once and fills it later from background threads via postValue, with an ErrorCodes.Backup
 * outcome or, for getAvailableBackup, a BackupMetadata. The stopUpload flag is read by the content
 * upload's request body through a lambda.
 */
package com.motorola.ptt.backup.repository

import android.app.Application
import android.database.Cursor
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.backup.api.BackupApi
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.remote.BackupInfoResponse
import com.motorola.ptt.backup.remote.BackupProgressRequestBody
import com.motorola.ptt.backup.remote.ContentInfoResponse
import com.motorola.ptt.contentdata.ContentTypes
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.error.BackupErrorBody
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class BackupRepository(val application: Application) : BaseRepository(application) {

    companion object {
        /**
         * Resolved once, when the companion is first loaded, so MainApp.getInstance() must already
         * be set by then; createBackupContentFile zips folders under this directory.
         */
        private val EXTERNAL_DIR =
                MainApp.getInstance().getExternalFilesDir("").toString()

        /**
         * Working directory in internal storage for both backup files; content.zip and
         * database.json are rebuilt here before each upload.
         */
        internal val BACKUP_DIR = MainApp.getInstance()?.filesDir?.absolutePath + "/backup"
        internal val BACKUP_CONTENT_FILE = "$BACKUP_DIR/content.zip"
        internal val BACKUP_DATABASE_FILE = "$BACKUP_DIR/database.json"

        private const val TAG = "BackupRepository"
        /**
         * Chunk size in bytes for every read and write while copying files into the zip.
         */
        private const val BUFFER = 4096
        private const val BACKUP_BASE_PATH = "/backup"
        private const val EMPTY_STRING = ""
        private const val CONTENT_INFO_TAG = "Content-Info"
        private const val JSON_EXTENSION = "json"
    }

    /**
     * Converters are tried in the order they were added, so plain String and scalar bodies go to
     * the scalars converter before Gson sees them.
     */
    private val api = Retrofit.Builder()
            .baseUrl(UrlUtils.getContentUrl(application))
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BackupApi::class.java)

    /**
     * Cleared at the start of each content upload and read through a lambda by
     * BackupProgressRequestBody, so setting it to true later is seen by that request body.
     */
    var stopUpload = false

    /**
     * Always queries backup info with the content type. hasContent is passed on to
     * AvailableBackupCallback, which fills the returned LiveData when the call finishes, so the
     * LiveData stays empty until then.
     */
    fun getAvailableBackup(hasContent: Boolean): LiveData<BackupMetadata> {
        val availableBackup = api.getBackupInfo(createContentInfoJson(true).toString())
        val data = MutableLiveData<BackupMetadata>()

        availableBackup.enqueue(AvailableBackupCallback(data, this, hasContent))

        return data
    }

    /**
     * Runs the handshake, then on a background thread dumps the tables to database.json and
     * uploads it; the returned LiveData gets one ErrorCodes.Backup result. The handshake request
     * starts at once, but the source observer runs only while the returned LiveData has an active
     * observer.
     */
    fun uploadDatabase(): LiveData<ErrorCodes.Backup> {
        // creates a global request status to handle all source LiveData resources
        val data = MediatorLiveData<ErrorCodes.Backup>()

        // add contentInfo LiveData source to check if there is valid contentId
        data.addSource(doHandshake(false)) { contentId ->
            // check if Internet is available
            val context = MainApp.getInstance()
            // The connection check comes first, so with no network the result is NO_CONNECTION
            // even if a contentId arrived.
            when {
                !NetworkUtils.isNetworkConnected(context) ->
                    data.postValue(ErrorCodes.Backup.NO_CONNECTION)
                // if contentId is null,  connection error or authorization error.
                contentId.isNullOrBlank() ->
                    data.postValue(ErrorCodes.Backup.HANDSHAKE_FAILED)
                else -> {
                    // Database queries and file I/O have to stay off the main thread, which is why
                    // this block runs in doAsync and reports through postValue.
                    doAsync {
                        // backup the database
                        getJsonFromDatabase()

                        try {
                            // select the saved json file
                            val file = File(BACKUP_DATABASE_FILE)

                            // getJsonFromDatabase catches and logs its own errors, so a missing
                            // file is caught here instead and reported as FILE_NOT_FOUND.
                            if (file.exists()) {
                                // format the content range variable
                                val fileLength = file.length()
                                // The range spans the whole file in one part: a 1000-byte file
                                // gives bytes 0-999/1000.
                                val contentRange = "bytes 0-${fileLength - 1}/$fileLength"
                                val body = file.asRequestBody(
                                        "application/json".toMediaTypeOrNull())
                                // The multipart field is named body and carries the file's own
                                // name, database.json.
                                val filePart = MultipartBody.Part.createFormData("body", file.name,
                                        body)

                                // start upload process
                                uploadCall(false, contentRange, contentId, data, filePart)
                            } else {
                                // couldn't find file
                                data.postValue(ErrorCodes.Backup.FILE_NOT_FOUND)
                            }
                        } catch (exception: Exception) {
                            // Any exception while building the request, not only a missing file,
                            // ends as FILE_NOT_FOUND.
                            OLog.d(TAG, exception.toString())
                            // couldn't find file
                            data.postValue(ErrorCodes.Backup.FILE_NOT_FOUND)
                        }
                    }
                }
            }
        }

        return data
    }

    /**
     * Same handshake-then-upload flow as uploadDatabase, but for content.zip. uploadCallback is
     * handed to BackupProgressRequestBody, and the request body also reads stopUpload.
     */
    fun uploadContent(
        uploadCallback: (currentValue: Int, partialSize: Long, totalSize: Long) -> Unit
    ): LiveData<ErrorCodes.Backup> {
        // creates a global request status to handle all source LiveData resources
        val data = MediatorLiveData<ErrorCodes.Backup>()

        // add contentInfo LiveData source to check if there is valid contentId
        data.addSource(doHandshake(true)) { contentId ->
            // check if Internet is available
            val context = MainApp.getInstance()
            when {
                !NetworkUtils.isNetworkConnected(context) ->
                    data.postValue(ErrorCodes.Backup.NO_CONNECTION)
                // if contentId is null,  connection error or authorization error.
                contentId.isNullOrBlank() ->
                    data.postValue(ErrorCodes.Backup.HANDSHAKE_FAILED)
                else -> {
                    doAsync {
                        try {
                            // create the backup directory
                            File(BACKUP_DIR).mkdirs()

                            // createBackupContentFile opens this path with FileOutputStream, which
                            // replaces any earlier contents, so an old zip is never appended to.
                            val file = File(BACKUP_CONTENT_FILE)

                            // create the backup file
                            if (!file.exists()) {
                                file.createNewFile()
                            }

                            // store data inside the backup file
                            createBackupContentFile()

                            // format the content range variable
                            val fileLength = file.length()
                            // The length is read after the zip has been written and closed, so the
                            // range matches the bytes that are uploaded, e.g. bytes 0-4095/4096.
                            val contentRange = "bytes 0-${fileLength - 1}/$fileLength"

                            // request body reporting progress, stoppable through stopUpload
                            stopUpload = false
                            // The lambda reads stopUpload each time it is called instead of
                            // copying its value now.
                            val body =
                                    BackupProgressRequestBody(file, uploadCallback) { stopUpload }
                            val filePart = MultipartBody.Part.createFormData("body", file.name,
                                    body)

                            // start upload process
                            uploadCall(true, contentRange, contentId, data, filePart)
                        } catch (exception: Exception) {
                            // An IOException from createBackupContentFile, such as failing to open
                            // the zip for writing, lands here and is reported as FILE_NOT_FOUND.
                            OLog.d(TAG, exception.toString())
                            // couldn't find file
                            data.postValue(ErrorCodes.Backup.FILE_NOT_FOUND)
                        }
                    }
                }
            }
        }

        return data
    }

    fun downloadDatabase(): LiveData<ErrorCodes.Backup> {
        val data = MutableLiveData<ErrorCodes.Backup>()

        return data
    }

    fun downloadContent(): LiveData<ErrorCodes.Backup> {
        val data = MutableLiveData<ErrorCodes.Backup>()

        return data
    }

    // builds the Content-Info JSON with the base64 content type and the optional content id
    private fun createContentInfoJson(isContent: Boolean = false, contentId: String? = null):
            JSONObject {
        return JSONObject().apply {
            if (isContent) {
                // NO_WRAP keeps the base64 value on one line with no trailing newline. Example:
                // isContent true with contentId abc gives an object with ctype set to the encoded
                // BACKUP_CONTENT value and contentId set to abc.
                put("ctype", Base64.encodeToString(
                        ContentTypes.BACKUP_CONTENT.value.toByteArray(), Base64.NO_WRAP))
            } else {
                put("ctype", Base64.encodeToString(
                        ContentTypes.BACKUP_DATABASE.value.toByteArray(), Base64.NO_WRAP))
            }
            // checks if the content id was supplied
            contentId?.let {
                // The key is left out entirely when contentId is null, as in handshake and
                // backup-info requests.
                put("contentId", contentId)
            }
        }
    }

    /**
     * Reading string() consumes the error body, so this can run only once per response;
     * unparseable JSON yields a default BackupErrorBody instead of throwing.
     */
    internal fun ResponseBody.toErrorBody(): BackupErrorBody {
        var backupErrorBody: BackupErrorBody
        try {
            backupErrorBody =
                    gson.fromJson(this.string(), BackupErrorBody::class.java)
        } catch (exception: Exception) {
            OLog.d(TAG, "Occurred an error at try get error body")
            backupErrorBody = BackupErrorBody()
        }

        return backupErrorBody
    }

    /**
     * Emits exactly one value: the contentId from the Content-Info response header on success, or
     * an empty string on a network failure, a non-2xx reply, a missing header or bad JSON. Callers
     * treat a blank value as HANDSHAKE_FAILED.
     */
    private fun doHandshake(isContent: Boolean = false): LiveData<String> {
        val data = MutableLiveData<String>()

        val contentInfoCall = api.doHandshake(createContentInfoJson(isContent).toString())

        contentInfoCall.enqueue(object : Callback<Any> {
            override fun onFailure(call: Call<Any>, t: Throwable) {
                OLog.d(TAG, t.toString())
                doAsync {
                    data.postValue(EMPTY_STRING)
                }
            }

            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                OLog.d(TAG, "Response: $response")

                doAsync {
                    if (response.isSuccessful) {
                        //  gets the value for content-info key
                        val rawData = response.headers().get(CONTENT_INFO_TAG)
                        // A missing header makes Gson return null, and reading contentId from that
                        // null throws, which this catch also turns into an empty string.
                        val contentId = try {
                            gson.fromJson(rawData, ContentInfoResponse::class.java).contentId
                        } catch (exception: Exception) {
                            // can't parse contentId
                            OLog.d(TAG, "Could not parse content id")
                            EMPTY_STRING
                        }

                        data.postValue(contentId ?: EMPTY_STRING)
                    } else {
                        // simply print error
                        val errorBody = response.errorBody()?.toErrorBody()

                        OLog.e(TAG, "Error: $errorBody")

                        // These codes are only logged; the posted value stays empty whatever the
                        // code is.
                        when (errorBody?.code) {
                            ErrorCodes.Backup.UNAUTHORIZED.code ->
                                OLog.e(TAG, "Unauthorized user is trying to get backup info!")
                            ErrorCodes.Backup.BAD_REQUEST.code ->
                                OLog.e(TAG, "Bad request while requesting backup info!")
                            ErrorCodes.Backup.INTERNAL_SERVER_ERROR.code ->
                                OLog.e(TAG, "Internal server error!")
                        }

                        data.postValue(EMPTY_STRING)
                    }
                }
            }
        })

        return data
    }

    /**
     * Sends one multipart upload whose Content-Info JSON carries the contentId from the handshake,
     * then posts a single ErrorCodes.Backup result to data.
     */
    internal fun uploadCall(
        isContent: Boolean,
        contentRange: String,
        contentId: String,
        data: MediatorLiveData<ErrorCodes.Backup>,
        filePart: MultipartBody.Part
    ) {
        val upload = api.upload(createContentInfoJson(isContent, contentId).toString(),
                contentRange, filePart)

        upload.enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                OLog.d(TAG, t.toString())
                doAsync {
                    when {
                            // A transport failure becomes NO_CONNECTION when the internet is
                            // unreachable, else UNKNOWN.
                            !NetworkUtils.hasInternetConnection() ->
                                data.postValue(ErrorCodes.Backup.NO_CONNECTION)
                            else -> data.postValue(ErrorCodes.Backup.UNKNOWN)
                        }
                }
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                OLog.d(TAG, "Response: $response")

                doAsync {
                    if (response.isSuccessful) {
                        val context = MainApp.getInstance()
                        // A successful upload clears the preference_backup_ongoing flag in the
                        // default shared preferences before reporting NO_ERROR.
                        PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean("preference_backup_ongoing", false)
                            .apply()
                        data.postValue(ErrorCodes.Backup.NO_ERROR)
                    } else {
                        // simply print error
                        val errorBody = response.errorBody()?.toErrorBody()

                        OLog.e(TAG, "Error: $errorBody")

                        when (errorBody?.code) {
                            ErrorCodes.Backup.UNAUTHORIZED.code ->
                                OLog.e(TAG, "Unauthorized user is trying to get backup info!")
                            ErrorCodes.Backup.BAD_REQUEST.code ->
                                OLog.e(TAG, "Bad request while requesting backup info!")
                            ErrorCodes.Backup.INTERNAL_SERVER_ERROR.code ->
                                OLog.e(TAG, "Internal server error!")
                        }

                        // Maps the server's code to the ErrorCodes.Backup constant with that
                        // code. A missing body or an unknown code gives UNKNOWN.
                        data.postValue(
                            errorBody?.let {
                                ErrorCodes.Backup.values().firstOrNull { it.code == errorBody.code }
                            } ?: ErrorCodes.Backup.UNKNOWN
                        )
                    }
                }
            }
        })
    }

    /**
     * Builds the metadata for an available backup. With hasContent and a database size present,
     * the date comes from the content part and the sizes are summed: database 200 plus content 800
     * gives 1000, or 200 with a null date if there is no content part. Without a database size it
     * falls back to the content part alone; without hasContent only the database part is used.
     * Anything missing leaves a default BackupMetadata.
     */
    internal fun getBackupMetadata(
        backupInfo: BackupInfoResponse?,
        hasContent: Boolean
    ): BackupMetadata {
        var backupBody: BackupMetadata = BackupMetadata()
        try {
            // if hasContent is true then return both date and total backup size
            // else get the date and size of corresponding part that asked
            if (hasContent) {
                backupInfo?.databaseBackup?.size?.let { databaseSize ->
                    val date = backupInfo.contentBackup?.date
                    val size = databaseSize + (backupInfo.contentBackup?.size ?: 0L)

                    backupBody = BackupMetadata(date, size)
                } ?: run {
                    backupBody = backupInfo?.contentBackup?.toBackupMetadata() ?: backupBody
                }
            } else {
                backupBody = backupInfo?.databaseBackup?.toBackupMetadata() ?: backupBody
            }
        } catch (exception: Exception) {
            // Errors are logged, and the value built so far, often the default, is returned.
            OLog.e(TAG, "Couldn't parse Backup info: $backupInfo \nError: $exception")
        }
        return backupBody
    }

    fun downloadCall(isContent: Boolean, errorCode: MediatorLiveData<ErrorCodes.Backup>) {
    }

    /**
     * Dumps each listed content-provider table into one JSONObject keyed by table name, e.g.
     * conversation and crowd each mapped to an array of rows, and writes it to database.json,
     * overwriting the file. Query and write errors are logged, not thrown.
     */
    internal fun getJsonFromDatabase() {
        setOf(
                NdmContract.CONVERSATION_EVENTS_URI to "conversation_events",
                NdmContract.CONVERSATION_URI to "conversation",
                NdmContract.CROWDS_URI to "crowd",
                NdmContract.CROWDS_MEMBER_URI to "crowd_member",
                NdmContract.LOCATION_URI to "location",
                NdmContract.LIVE_LOCATION_URI to "live_location",
                NdmContract.MEDIA_URI to "media",
                NdmContract.EVENT_STATUS_URI to "status"
        ).fold(JSONObject()) { jsonObject, pair ->
            // may be null when retrieving from ContentResolver
            var tableCursor: Cursor? = null
            try {
                // A null cursor or a failed query leaves tableJsonArray null, and JSONObject.put
                // with a null value removes the key, so that table is absent from the output.
                tableCursor = application.contentResolver.query(
                        pair.first,
                        null,
                        null,
                        null,
                        null
                )
            } catch (exception: Exception) {
                OLog.e(
                        TAG,
                        "Could not query ${pair.second} with uri ${pair.first.encodedPath}: " +
                                exception.message
                )
            }

            // get table columns and their rows
            val tableJsonArray = tableCursor?.toJson(pair.second)

            // put table columns and rows in a JSONObject with table name as key
            jsonObject.put(pair.second, tableJsonArray)
            // wrap it up
            tableCursor?.close()
            // The same JSONObject is handed back to fold, so every table accumulates in it.
            jsonObject
        }.let { jsonObject ->
            try {
                // gonna write json database to that file
                // create the backup directory if not created
                File(BACKUP_DIR).mkdirs()

                val file = File(BACKUP_DATABASE_FILE)
                // if the  backup file is not created, then create
                if (!file.exists()) {
                    file.createNewFile()
                }

                // write the whole json message database if exists to file
                val bufferedWriter = BufferedWriter(FileWriter(file))
                bufferedWriter.use { it.write(jsonObject.toString()) }
            } catch (exception: Exception) {
                OLog.e(
                        TAG,
                        "Error saving message backup json file: \n${exception.message}"
                )
            }
        }
    }

    /**
     * Turns every row into a JSONObject of column name to string value, storing nulls and
     * unreadable values as empty strings. An empty cursor gives an empty array, since moveToFirst
     * leaves it after the last row.
     */
    private fun Cursor.toJson(tableName: String): JSONArray {
        val cursor = this
        val allRows = JSONArray()
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val columns = cursor.columnCount
            val row = JSONObject()

            // read each column of the current row into a JSONObject
            for (i in (0 until columns)) {
                // A column whose name can't be read is skipped for this row.
                val columnName: String? = try {
                    cursor.getColumnName(i)
                } catch (exception: Exception) {
                    OLog.e(
                            TAG,
                            "Error reading  ${i + 1}'th column of $tableName table:\n" +
                                    "${exception.message}"
                    )

                    // value is null
                    null
                }

                columnName?.let {
                    val columnValue: String? = try {
                        // convert each column's value to String
                        cursor.getString(i)
                    } catch (exception: Exception) {
                        OLog.e(
                                TAG,
                                "Error saving $columnName column of $tableName " +
                                        "table:\n${exception.message}"
                        )

                        // value is null
                        null
                    }

                    // store the column's value in the row object
                    row.put(columnName, columnValue ?: EMPTY_STRING)
                }
            }

            cursor.moveToNext()
            allRows.put(row)
        }

        return allRows
    }

    /**
     * Zips the app-name folder and the shared_contacts folder under the external files directory
     * into content.zip. Each folder is tried on its own, so a missing or failing folder is skipped
     * or logged and the other one still goes in. Throws IOException when the zip output can't be
     * opened or closed.
     */
    @Throws(IOException::class)
    internal fun createBackupContentFile() {
        val context = MainApp.getInstance()

        val folders = listOf("${EXTERNAL_DIR}/${context.getString(R.string.app_name)}",
                "${EXTERNAL_DIR}/shared_contacts")
        var origin: BufferedInputStream?
        val output = FileOutputStream(BACKUP_CONTENT_FILE)
        val dest = BufferedOutputStream(output)
        val out = ZipOutputStream(dest)

        val data = ByteArray(BUFFER)

        folders.forEach { folder ->
            val file = File(folder)
            try {
                if (file.exists()) {
                    if (file.isDirectory) {
                        // Entry names are taken relative to the folder's parent, so each path
                        // keeps the folder name: with parent /ext, the file /ext/shared_contacts/x
                        // becomes /shared_contacts/x.
                        val basePath = file.parent ?: return@forEach
                        zipSubFolder(out, file, basePath.length)
                        return@forEach
                    }

                    val fi = FileInputStream(folder)
                    origin = BufferedInputStream(fi, BUFFER)

                    val entry =
                            ZipEntry(folder.substring(folder.lastIndexOf("/")))
                    entry.time = file.lastModified() // Keep file's modification date
                    out.putNextEntry(entry)
                    var count = 0

                    while (origin?.read(data, 0, BUFFER).also { count = it ?: 0 } != -1) {
                        out.write(data, 0, count)
                    }
                }
            } catch (exception: Exception) {
                OLog.d(TAG, exception.toString())
            }
        }

        // Closing the ZipOutputStream finishes the archive and closes the buffered and file
        // streams beneath it.
        out.close()
    }

    // Method to zip files inside a folder
    private fun zipSubFolder(out: ZipOutputStream, folder: File, basePathLength: Int) {
        // Recurses into subdirectories, so every file at any depth becomes its own entry;
        // listFiles returns null for an unreadable folder, which is then skipped.
        folder.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                zipSubFolder(out, file, basePathLength)
                return@forEach
            }

            try {
                val data = ByteArray(BUFFER)
                val unmodifiedFilePath = file.path
                val fi = FileInputStream(unmodifiedFilePath)
                val origin = BufferedInputStream(fi, BUFFER)

                val entry =
                        ZipEntry(unmodifiedFilePath.substring(basePathLength))
                entry.time = file.lastModified() // Keep file's modification date
                out.putNextEntry(entry)

                var count: Int

                // use closes the input stream even when reading fails; each file's errors are
                // logged and the loop moves on to the next file.
                origin.use {
                    while (origin.read(data, 0, BUFFER).also { count = it } != -1) {
                        out.write(data, 0, count)
                    }
                }
            } catch (exception: Exception) {
                OLog.d(TAG, exception.toString())
            }
        }
    }
}
