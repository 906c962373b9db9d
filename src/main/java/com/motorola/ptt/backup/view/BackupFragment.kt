/*
 * Shows the state of the last backup (date, time and size), lets the user start a new backup, and
 * reports upload progress and errors. A backup runs in two stages. The button resets
 * isDatabaseUploadDone, opens a dialog that the user cannot cancel and asks the view model to
 * upload the database. backupErrorDatabase then reports that result, and on NO_ERROR the fragment
 * refetches the backup metadata and sets the flag. When backupMetadataMediator delivers metadata
 * while the flag is set, the content upload starts; its progress comes through progressLiveData
 * and its result through backupErrorContent, which clears the flag and refetches. Every observer
 * switches between the backup, error and upload-progress groups and fills the shared error image,
 * title and description views.
 */
package com.motorola.ptt.backup.view

import android.app.AlertDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import com.motorola.ptt.backup.viewmodel.BackupViewModel
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.AppUtils
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Locale
import org.jetbrains.anko.runOnUiThread

class BackupFragment : Fragment() {
    /**
     * Created in onViewCreated and null until then, so every earlier call made through ?. does
     * nothing.
     */
    private var backupViewModel: BackupViewModel? = null
    /**
     * Holds the progress dialog opened by showUploadDialog; the database-result observer dismisses
     * it for every result code.
     */
    private var dialog: AlertDialog? = null
    /**
     * Maximum backup size in bytes, read from the default shared preferences key
     * "preference_backup_max_size", or DEFAULT_MAX_SIZE when the key is absent.
     */
    private var backupMaxSize: Long = 0
    /**
     * Megabyte form of backupMaxSize, which the size and error messages use; values of 1024 or
     * more are divided again by KILOBYTE and shown in gigabytes.
     */
    private var maxSizeInMb: Long = 0
    /**
     * True from a successful database upload until the content upload reports NO_ERROR; the
     * metadata observer reads it to decide between starting the content upload and only showing
     * the size.
     */
    private var isDatabaseUploadDone: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_backup, container, false)
    }

    /**
     * The screen starts with the spinner shown and the button disabled; the first metadata
     * delivery hides the spinner and, when no upload is pending, enables the button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backupViewModel = ViewModelProvider(this)[BackupViewModel::class.java]

        requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility =
            View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = false

        backupMaxSize = PreferenceManager.getDefaultSharedPreferences(requireContext()).getLong(
            "preference_backup_max_size",
            DEFAULT_MAX_SIZE
        )
        // Integer division truncates, e.g. 104,857,600 bytes gives 100 and 2,147,483,648 bytes
        // gives 2048, which the messages later show as 2 GB.
        maxSizeInMb = backupMaxSize / MEGABYTE

        // First metadata fetch, with true; the database-success path passes false and the
        // content-success path passes true again.
        backupViewModel?.getAvailableBackup(true)

        val triggerBackup: Button = requireView().findViewById(R.id.btn_backup_now)

        triggerBackup.setSafeOnClickListener {
            OLog.d(TAG, "Trying to upload.")
            // Cleared before the upload starts, so metadata that arrives before the database
            // result shows the size instead of starting the content upload.
            isDatabaseUploadDone = false
            // Disabled so a second tap cannot start another upload; the error paths and the
            // metadata observer enable it again.
            requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = false
            showUploadDialog()
        }

        // The emitted value is destructured into percent, uploaded bytes and total bytes, so its
        // type must provide component1 to component3 in that order.
        backupViewModel?.progressLiveData?.observe(
            viewLifecycleOwner,
            { (progress, uploadedBytes, totalBytes) ->
                updateProgress(progress, uploadedBytes, totalBytes)
            })

        // Every result code closes the upload dialog first, since that dialog cannot be cancelled
        // by the user.
        backupViewModel?.backupErrorDatabase?.observe(viewLifecycleOwner, { errorCode ->
            dialog?.dismiss()
            when (errorCode) {
                ErrorCodes.Backup.NO_ERROR -> {
                    OLog.d(TAG, "Database upload finished without error.")
                    // Refetches the metadata and sets the flag, which the metadata observer reads
                    // to start the content upload; the spinner stays visible until that metadata
                    // arrives.
                    backupViewModel?.getAvailableBackup(false)
                    isDatabaseUploadDone = true
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility =
                        View.VISIBLE
                    requireView().findViewById<Button>(R.id.btn_backup_now).text =
                        context?.getString(R.string.backup_now_label)
                }
                // A missing connection enables the button again and relabels it as retry, so the
                // user can start the whole backup again.
                ErrorCodes.Backup.NO_CONNECTION -> {
                    OLog.d(TAG, "No connection when tried to upload database.")
                    requireView().findViewById<ImageView>(R.id.image_view_backup_error)
                        .setImageResource(R.drawable.ic_no_connection_backup)
                    requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                        context?.getString(R.string.no_connection_label)
                    requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                        context?.getString(R.string.no_connection_backup_description)
                    requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_backup_now).text =
                        context?.getString(R.string.retry_label)
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE
                }
                ErrorCodes.Backup.FILE_TOO_LARGE -> {
                    OLog.d(TAG, "Could not upload database, backup file too large.")
                    requireView().findViewById<ImageView>(R.id.image_view_backup_error)
                        .setImageResource(R.drawable.ic_file_big_backup)
                    requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                        context?.getString(R.string.backup_size_big_title)

                    // Picks the unit from the limit, e.g. maxSizeInMb 2048 gives "2" in the GB
                    // string, 1536 gives "1" by integer division, and 100 gives "100" in the MB
                    // string.
                    val uploadErrorMessage = when {
                        maxSizeInMb >= KILOBYTE -> {
                            context?.getString(
                                R.string.backup_size_big_gb_description,
                                (maxSizeInMb / KILOBYTE).toString()
                            )
                        }

                        else -> {
                            context?.getString(
                                R.string.backup_size_big_mb_description,
                                maxSizeInMb.toString()
                            )
                        }
                    }

                    requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                        uploadErrorMessage
                    requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
                    requireView().findViewById<Button>(R.id.btn_backup_now).text =
                        context?.getString(R.string.retry_label)
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE
                }
                // An authorization failure hides the button entirely, so no retry is offered from
                // this screen.
                ErrorCodes.Backup.UNAUTHORIZED -> {
                    requireView().findViewById<ImageView>(R.id.image_view_backup_error)
                        .setImageResource(R.drawable.ic_no_authorization_backup)

                    context?.let {
                        requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                            it.getString(R.string.no_authorization_label)
                        requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                            it.getString(R.string.no_authorization_backup_description)
                    }

                    requireView().findViewById<Button>(R.id.btn_backup_now).visibility =
                        View.GONE
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE
                }
                else -> {
                    // Any code not listed above also hides the button and shows the generic error
                    // image and texts.
                    requireView().findViewById<ImageView>(R.id.image_view_backup_error)
                        .setImageResource(R.drawable.ic_generic_error_backup)

                    context?.let {
                        requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                            it.getString(R.string.backup_error_title)
                        requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                            it.getString(R.string.backup_error_description)
                    }

                    OLog.d(
                        TAG,
                        "Error on database upload not handled yet: ${errorCode.name}"
                    )
                    requireView().findViewById<Button>(R.id.btn_backup_now).visibility =
                        View.GONE
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE
                }
            }
        })

        // Runs for every metadata delivery, both the initial one and the refetches after each
        // upload stage.
        backupViewModel?.backupMetadataMediator?.observe(
            viewLifecycleOwner,
            { backupMetadata ->

                val context = this.context
                requireView().findViewById<ProgressBar>(R.id.progress_bar_last_backup).visibility =
                    View.GONE

                // Being offline takes priority over the metadata: the no-connection error is shown
                // and the button enabled; when context is null this check is skipped.
                if (context != null && !NetworkUtils.isNetworkConnected(context)) {
                    requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.image_view_backup_error)
                        .setImageResource(R.drawable.ic_no_connection_backup)
                    requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                        context.getString(R.string.no_connection_label)
                    requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                        context.getString(R.string.no_connection_backup_description)
                } else {
                    val timestampMillis = backupMetadata.timestamp

                    // A backup is treated as existing when it has a size or a non-blank timestamp;
                    // context must be non-null because the branch reads strings from it.
                    if ((backupMetadata.size != null ||
                        (timestampMillis != null && timestampMillis.isNotBlank())) && context != null
                    ) {
                        requireView().findViewById<Group>(R.id.group_backup).visibility =
                            View.VISIBLE
                        requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                            View.GONE

                        requireView().findViewById<TextView>(R.id.text_view_backup_description).text =
                            context.getString(
                                R.string.last_backup_description,
                                context.getString(R.string.app_name)
                            )

                        // The timestamp string is parsed as epoch milliseconds, and toLong throws
                        // NumberFormatException on non-numeric text. A null timestamp becomes 0,
                        // which is possible here only when a size is present.
                        val timestamp = timestampMillis?.toLong() ?: 0L

                        // getBestDateTimePattern arranges the month and day to suit the default
                        // locale, while the time below always uses the 24-hour HH:mm pattern.
                        val pattern =
                            DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM dd")
                        requireView().findViewById<TextView>(R.id.text_view_day_description).text =
                            SimpleDateFormat(
                                pattern,
                                Locale.getDefault()
                            ).format(timestamp)

                        requireView().findViewById<TextView>(R.id.text_view_time_description).text =
                            SimpleDateFormat("HH:mm", Locale.getDefault()).format(timestamp)

                        // Whole megabytes, truncated, e.g. 5,767,168 bytes gives 5; a missing size
                        // gives 0.
                        val size = (backupMetadata.size ?: 0) / MEGABYTE

                        // Without a pending content upload only the backup size is shown
                        if (isDatabaseUploadDone.also {
                                // also runs this block with the flag's current value and returns
                                // that same value, so the block handles the false case and the
                                // surrounding if handles the true case.
                                if (!it) {
                                    requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled =
                                        true
                                    requireView().findViewById<TextView>(R.id.text_view_size_title).text =
                                        context.getString(R.string.size_title)
                                    requireView().findViewById<TextView>(R.id.text_view_size_description).text =
                                        "${size}MB"
                                }
                            }) {
                            // Starts the content upload after a database upload and changes the
                            // size line to used against maximum, e.g. size 5 with maxSizeInMb 2048
                            // passes "5" and "2" to the GB string.
                            requireView().findViewById<Group>(R.id.group_upload_progress).visibility =
                                View.VISIBLE
                            backupViewModel?.uploadContent()

                            val uploadMessage = when {
                                maxSizeInMb >= KILOBYTE -> {
                                    context.getString(
                                        R.string.backup_used_size_gb,
                                        size.toString(),
                                        (maxSizeInMb / KILOBYTE).toString()
                                    )
                                }

                                else -> {
                                    context.getString(
                                        R.string.backup_used_size_mb,
                                        size.toString(),
                                        maxSizeInMb.toString()
                                    )
                                }
                            }
                            requireView().findViewById<TextView>(R.id.text_view_size_description).text =
                                uploadMessage
                            requireView().findViewById<TextView>(R.id.text_view_size_title).text =
                                context.getString(R.string.used_title)
                        }

                    } else {
                        // With no backup on record, a just-finished database upload still starts
                        // the content upload; otherwise the "no backup" error is shown and the
                        // button is enabled.
                        if (isDatabaseUploadDone) {
                            requireView().findViewById<Group>(R.id.group_upload_progress).visibility =
                                View.VISIBLE
                            backupViewModel?.uploadContent()
                        } else {
                            requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
                            requireView().findViewById<Group>(R.id.group_backup).visibility =
                                View.GONE
                            requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                                View.VISIBLE
                            requireView().findViewById<ImageView>(R.id.image_view_backup_error)
                                .setImageResource(R.drawable.ic_no_backup_upload)
                            requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                                context?.getString(R.string.no_backup_upload_title)
                            requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                                context?.getString(R.string.no_backup_upload_description)
                        }
                    }
                }
            })

        // Each content result enables the button again and hides the progress group; the title,
        // description and image start at the generic error values and each case may replace them.
        backupViewModel?.backupErrorContent?.observe(viewLifecycleOwner, { errorCode ->
            requireView().findViewById<Button>(R.id.btn_backup_now).isEnabled = true
            requireView().findViewById<Group>(R.id.group_upload_progress).visibility = View.GONE
            var errorTitle: Int = R.string.backup_error_title
            var errorDescription: Int = R.string.backup_error_description
            var errorImage: Int = R.drawable.ic_generic_error_backup

            when (errorCode) {
                ErrorCodes.Backup.NO_ERROR -> {
                    // The flag is cleared before the refetch so the resulting metadata only shows
                    // the size instead of starting another content upload.
                    isDatabaseUploadDone = false
                    backupViewModel?.getAvailableBackup(true)
                    OLog.d(TAG, "Content upload finished without error.")
                    errorDescription = R.string.backup_error_title
                }
                ErrorCodes.Backup.NO_CONNECTION -> {
                    errorTitle = R.string.no_connection_label
                    errorDescription = R.string.no_connection_backup_description
                    errorImage = R.drawable.ic_no_connection_backup

                    requireView().findViewById<Button>(R.id.btn_backup_now).text =
                        getString(R.string.retry_label)
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE

                    OLog.d(TAG, "Backup error no connection.")
                }
                ErrorCodes.Backup.FILE_TOO_LARGE -> {
                    errorTitle = R.string.backup_size_big_title
                    // Only the resource is chosen here; the size number is filled in when the
                    // description is set below.
                    errorDescription = when {
                        maxSizeInMb >= KILOBYTE -> {
                            R.string.backup_size_big_gb_description
                        }

                        else -> {
                            R.string.backup_size_big_mb_description
                        }
                    }
                    errorImage = R.drawable.ic_file_big_backup

                    requireView().findViewById<Button>(R.id.btn_backup_now).text =
                        getString(R.string.retry_label)
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE

                    OLog.d(TAG, "Backup error backup file too big, max size is : $maxSizeInMb MB.")
                }
                ErrorCodes.Backup.UNAUTHORIZED -> {
                    errorTitle = R.string.no_authorization_label
                    errorDescription = R.string.no_authorization_backup_description
                    errorImage = R.drawable.ic_no_authorization_backup

                    // Like the database path, an authorization failure removes the button rather
                    // than offering a retry.
                    requireView().findViewById<Button>(R.id.btn_backup_now).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE

                    OLog.d(TAG, "Backup error user unauthorized.")
                }
                else -> {
                    requireView().findViewById<Button>(R.id.btn_backup_now).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.group_backup_error).visibility =
                        View.VISIBLE

                    OLog.d(TAG, "Error on content upload: ${errorCode.name}")
                }
            }

            // Applied after the when for every code, so the error views are overwritten even on
            // NO_ERROR.
            requireView().findViewById<TextView>(R.id.text_view_backup_error_title).text =
                getString(errorTitle)
            // The same size argument goes to every description, e.g. maxSizeInMb 2048 passes "2"
            // and 500 passes "500"; format strings without a placeholder ignore the extra
            // argument.
            requireView().findViewById<TextView>(R.id.text_view_backup_error_description).text =
                getString(errorDescription, (if (maxSizeInMb >= KILOBYTE) maxSizeInMb / KILOBYTE else maxSizeInMb).toString())
            requireView().findViewById<ImageView>(R.id.image_view_backup_error)
                .setImageResource(errorImage)
        })
    }

    /**
     * Switches to the UI thread through the context, so nothing updates once the fragment has no
     * context; the byte counts are split into value and unit pairs by AppUtils.formatBytes.
     */
    private fun updateProgress(progress: Int, uploadedBytes: Long, totalBytes: Long) {
        OLog.d(TAG, "Uploading $uploadedBytes out of $totalBytes ($progress %)")
        context?.runOnUiThread {
            val (formatedUploadedBytes, uploadedBytesUnit) = AppUtils.formatBytes(uploadedBytes)
            val (formatedTotalBytes, totalBytesUnit) = AppUtils.formatBytes(totalBytes)

            // The nullable lookup with ?. skips the bar update when the view is not found in the
            // layout.
            requireView().findViewById<ProgressBar?>(R.id.progress_bar_upload)?.progress = progress

            // Equal counts show the completed text, e.g. 10 MB of 10 MB; otherwise five values
            // fill the uploading template.
            val descriptionLabel = if (uploadedBytes == totalBytes) {
                this.getString(R.string.backup_upload_media_completed)
            } else {
                String.format(
                    this.getString(R.string.uploading_media_backup),
                    formatedUploadedBytes,
                    uploadedBytesUnit,
                    formatedTotalBytes,
                    totalBytesUnit,
                    progress
                )
            }

            requireView().findViewById<TextView>(R.id.text_view_progress).text =
                descriptionLabel

            // The cancel listener is set again on every progress update, replacing the previous
            // one; a tap asks the view model to stop the upload.
            requireView().findViewById<ImageView?>(R.id.image_view_cancel)?.setSafeOnClickListener {
                backupViewModel?.stopUpload()
            }
        }
    }

    /**
     * Inflates the progress layout without a parent view and starts the database upload before
     * building the dialog; since the dialog cannot be cancelled, only the database-result observer
     * closes it.
     */
    private fun showUploadDialog() {
        val inflater = LayoutInflater.from(requireContext())
        val layout = inflater.inflate(R.layout.dialog_horizontal_progress, null)

        backupViewModel?.uploadDatabase()

        // When context is null no dialog is shown and the field becomes null, while the upload
        // started above still runs.
        dialog = context?.let {
            AlertDialog.Builder(it)
                .setView(layout)
                .setCancelable(false)
                .setTitle(R.string.backup_dialog_title)
                .show()
        }
    }

    companion object {
        private const val TAG = "BackupFragment"
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes, used when the preference has never been written.
         */
        private const val DEFAULT_MAX_SIZE = 100 * 1024 * 1024L // 100 MB
        /**
         * Bytes per megabyte, dividing byte counts such as backupMaxSize and the metadata size.
         */
        private const val MEGABYTE = 1024 * 1024
        /**
         * Divides megabytes into gigabytes and sets the threshold of 1024 MB at which messages
         * switch to the GB strings.
         */
        private const val KILOBYTE = 1024
        private const val MILLISECONDS = 1000L
        private const val DEFAULT_NUMBER = 0
    }
}
