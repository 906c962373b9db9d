/*
 * Shows one survey question that takes an image, either picked from the gallery or taken with the
 * camera. The answer is the file path held by the SurveyViewModel. Binding sets the label and icon
 * by question type, shows any saved picture and locks the controls when the survey is restricted.
 * A tap on the add controls records this row's position and question in the view model, then
 * starts an activity for a result through the survey activity. A long press asks before removing
 * the picture and clearing the answer.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.ActivityAction
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File

class ImageItemViewNew(surveyActivity: SurveyActivityNew, surveyViewModel: SurveyViewModel) :
    QuestionItemViewNew(surveyActivity, surveyViewModel) {

    companion object {
        const val TAG = "ImageItemViewNew"
        /**
         * MIME pattern for the gallery request that accepts any image subtype.
         */
        const val IMAGE_DATA_TYPE = "image/*"
    }

    init {
        // Inflating with this view as root attaches the layout to it and returns it, so the layout
        // params are set on this row. The row fills the RecyclerView's width and wraps its content
        // in height.
        LayoutInflater.from(context).inflate(R.layout.item_question_image, this).apply {
            layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
        }
    }

    override fun getStringAnswer(): String? {
        val question = currentQuestionView?.questionNew
        // Returns null when no question is bound or the view model has no path for it.
        val imagePath = question?.let { surveyViewModel.imagePath(it) } ?: return null
        // File.length() is 0 for a missing file as well as an empty one, so a path to a file that
        // is not there counts as unanswered.
        return if (File(imagePath).length() == 0L) null else imagePath
    }

    override fun setAnswer(answer: String) {
        val imageView = findViewById<ImageView>(R.id.image_view_picture).apply {
            // Rows are recycled, so the old picture is cleared before anything new is loaded.
            setImageURI(null)
        }

        val imageFile = File(answer)
        if (imageFile.exists()) {
            imageView.visibility = VISIBLE
            val imageFileUri = Uri.fromFile(imageFile)
            // Both caches are skipped, so a file rewritten at the same path is read again instead
            // of shown from cache.
            Glide.with(this)
                .load(imageFileUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.img_placeholder)
                .into(imageView.findViewById<ImageView>(R.id.image_view_picture))
        } else {
            // A missing file hides the picture area but leaves the add controls showing.
            imageView.visibility = GONE
        }
        val question = currentQuestionView?.questionNew
        // The question's answer is set to the path only if the file has content, otherwise to "".
        question?.answer = getStringAnswer() ?: ""
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)

        val questionIsVisible = currentQuestionView?.questionNew?.isVisible ?: false
        // Hidden questions get only the base binding.
        if (!questionIsVisible) return

        val type = currentQuestionView?.questionNew?.type
        showError(findViewById(R.id.text_view_error))

        // Label and icon follow the type. For example, PHOTO gives add_photo_label and
        // ic_add_photo. Any other type is logged and shows the error label and icon.
        val labelRes =
            when (type) {
                FormQuestionType.IMAGE -> R.string.add_image_label
                FormQuestionType.PHOTO -> R.string.add_photo_label
                else -> {
                    OLog.e(TAG, "Invalid question type for this item.")
                    R.string.error_label
                }
            }
        val imgRes =
            when (type) {
                FormQuestionType.IMAGE -> R.drawable.ic_add_image
                FormQuestionType.PHOTO -> R.drawable.ic_add_photo
                else -> {
                    OLog.e(TAG, "Invalid question type for this item.")
                    R.drawable.ic_error_alert
                }
            }

        findViewById<TextView>(R.id.btn_text)?.text = context.getString(labelRes)
        findViewById<Button>(R.id.btn_add)?.setCompoundDrawablesWithIntrinsicBounds(imgRes, 0, 0, 0)
        // The text and the button share one handler, and type and position are captured when the
        // row is bound.
        findViewById<TextView>(R.id.btn_text)?.setSafeOnClickListener {
            imageHandleClick(
                type = type,
                position = position
            )
        }
        findViewById<Button>(R.id.btn_add)?.setSafeOnClickListener {
            imageHandleClick(
                type = type,
                position = position
            )
        }
        // A long press on the picture offers to remove it
        findViewById<ImageView>(R.id.image_view_picture)
            ?.setOnLongClickListener {
                deletePicture()
                true
            }
        // In restricted mode the add controls and the picture are disabled and not clickable.
        val isEditable = !surveyViewModel.isRestricted
        findViewById<Button>(R.id.btn_add).isEnabled = isEditable
        findViewById<Button>(R.id.btn_add).isClickable = isEditable
        findViewById<TextView>(R.id.btn_text).isEnabled = isEditable
        findViewById<TextView>(R.id.btn_text).isClickable = isEditable
        findViewById<ImageView>(R.id.image_view_picture).isEnabled = isEditable
        findViewById<ImageView>(R.id.image_view_picture).isClickable = isEditable

        val previousValue = surveyViewModel.imagePath(currentQuestionView?.questionNew)
        // A saved path is shown through setAnswer. Without one, bindAnswersPaged binds the answer.
        previousValue?.let(::setAnswer) ?: run {
            bindAnswersPaged()
        }
    }

    private fun imageHandleClick(type: FormQuestionType?, position: Int) {
        // These values are stored in the view model, which outlives this recycled row, before
        // another activity takes over.
        surveyViewModel.currentQuestionPosition = position
        surveyViewModel.currentQuestionView = this.currentQuestionView
        when (type) {
            FormQuestionType.IMAGE -> {
                // Set only for the two image types, before the request starts.
                surveyViewModel.shouldRecreateAdapter = true
                addImage()
            }
            FormQuestionType.PHOTO -> {
                surveyViewModel.shouldRecreateAdapter = true
                addPhoto()
            }
            else -> {
                // An unexpected type clears the question reference stored just above, so no stale
                // question is left set.
                surveyViewModel.currentQuestionView = null
                OLog.e(TAG, "Invalid question type for this item.")
            }
        }
    }


    /**
     * Nothing changes until the delete button is pressed. The answer is then set to "", the
     * picture is hidden and the view model deletes the image.
     */
    private fun deletePicture() {
        val dialog = BaseDialog(context).apply {
            setDescription(R.string.form_question_remove_image_confirm)
            setPositiveButton(R.string.delete_label) { _, _ ->
                surveyViewModel.changeQuestion(currentQuestionView, "")
                this@ImageItemViewNew.findViewById<ImageView>(R.id.image_view_picture).setImageResource(android.R.color.transparent)
                this@ImageItemViewNew.findViewById<ImageView>(R.id.image_view_picture).visibility = GONE
                currentQuestionView?.questionNew?.let { surveyViewModel.deleteImage(it) }
            }
            setNegativeButton(R.string.cancel_label) { dialog, _ ->
                dialog.dismiss()
            }
        }
        dialog.showDialog()
    }

    fun addImage() {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)

        val picturesDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The data is the app's external pictures folder and the type is any image.
        galleryIntent.setDataAndType(Uri.parse(picturesDir?.path), IMAGE_DATA_TYPE)

        // Re-saves the question's current path as its answer before the picker opens.
        surveyViewModel.changeQuestion(currentQuestionView, surveyViewModel.imagePath(currentQuestionView?.questionNew))
        surveyActivity.startActivityForResult(galleryIntent, ActivityAction.ACTION_GALLERY.value)
    }

    /**
     * This call starts the camera only if CAMERA is already granted. Otherwise it only asks for
     * the permission with the IMAGE_REQUEST_PERMISSION code.
     */
    fun addPhoto() {
        val permissions = listOf(Manifest.permission.CAMERA)

        // Only the permissions not granted yet are requested
        val permissionsToRequest =
            permissions.filter { permission ->
                ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            }
        if (permissionsToRequest.isEmpty()) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // resolveActivity returns null when no app handles image capture, which leads to the
            // toast below.
            intent.resolveActivity(context.packageManager)?.let {
                val photoFile: File? =
                    ImageUtils.createImageTempFile(
                        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    )

                // If the temp file cannot be made, nothing is launched and no message is shown.
                if (photoFile != null) {
                    // EXTRA_OUTPUT makes the camera write the full image to this file, so its path
                    // is kept in the view model for when the result arrives.
                    surveyViewModel.externalPhotoPath = photoFile.absolutePath

                    intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        ImageUtils.getUriFromFile(context, photoFile)
                    )
                    // These grants let the camera app write to and read from the URI made by
                    // ImageUtils.getUriFromFile.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    surveyViewModel.changeQuestion(currentQuestionView, surveyViewModel.imagePath(currentQuestionView?.questionNew))
                    surveyActivity.startActivityForResult(
                        intent,
                        ActivityAction.ACTION_CAMERA.value
                    )
                }
            }
                ?: run {
                    val errorToast = Toast.makeText(context, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT)
                    errorToast.show()
                    OLog.e(TAG, "Camera app is not available")
                }
        } else
            ActivityCompat.requestPermissions(
                surveyActivity,
                permissionsToRequest.toTypedArray(),
                ActivityAction.IMAGE_REQUEST_PERMISSION.value
            )

    }

}
