/*
 * Shows the signed-in user's profile from kCurrentUser and lets them edit it, change their
 * password, pick a new photo and log out. Two flags, isEditMode and isChangePassword, hold the
 * screen state, and manageEditView and manageChangePassword redraw the views from them, so a flag
 * must be set before its manage method is called. Edits follow this path: btnEdit, then
 * validation, then APIEditProfile, which posts the fields together with any bitmap in
 * imageArrayList. A successful response refreshes kCurrentUser and redraws through setData. Photos
 * come from the gallery or the camera, after a permission request if needed, and reach
 * onActivityResult and then onImagePicked, which stores the bitmap for the next upload.
 */
package com.valtaza.brakelights.Home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Authentication.LogIn
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Utility.BitmapConverter
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import com.valtaza.brakelights.Utility.isValidContact
import com.valtaza.brakelights.Utility.isValidEmail

import java.io.ByteArrayOutputStream
import java.io.IOException

class Profile : Fragment() {

    private lateinit var imgEdit: ImageView
    private lateinit var tvName: TextView
    private lateinit var etFullName: EditText
    private lateinit var etEmail: EditText
    private lateinit var etMobile: EditText
    private lateinit var etOldPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var cnstFullName: ConstraintLayout
    private lateinit var cnstChangePassword: ConstraintLayout
    private lateinit var cnstOldPassword: ConstraintLayout
    private lateinit var cnstNewPassword: ConstraintLayout
    private lateinit var imgCamera: ImageView
    private lateinit var imgProfile: ImageView
    /**
     * Request codes that tell results apart: GALLERY and CAMERA are matched in onActivityResult,
     * and MY_CAMERA_REQUEST_CODE in onRequestPermissionsResult.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    private val MY_CAMERA_REQUEST_CODE = 100

    /**
     * False means the fields are read-only. Only btnEdit sets it to true, and only a successful
     * edit response sets it back, so a failed validation or a failed request leaves the screen in
     * edit mode.
     */
    var isEditMode = false
    /**
     * True shows the old and new password fields in place of the change-password row. Only a
     * successful change-password response resets it.
     */
    var isChangePassword = false

    /**
     * Holds the bitmap to upload. It is cleared only in onImagePicked, so the last picked image
     * stays in the list across later saves.
     */
    var imageArrayList = ArrayList<Bitmap>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.fragment_profile, container, false)

        imgCamera = view.findViewById(R.id.imgCamera)
        imgProfile = view.findViewById(R.id.imgProfile)
        imgEdit = view.findViewById(R.id.imgEdit)
        tvName = view.findViewById(R.id.tvName)
        etFullName = view.findViewById(R.id.etFullName)
        etEmail = view.findViewById(R.id.etEmail)
        etMobile = view.findViewById(R.id.etMobile)
        etOldPassword = view.findViewById(R.id.etOldPassword)
        etNewPassword = view.findViewById(R.id.etNewPassword)
        cnstFullName = view.findViewById(R.id.cnstFullName)
        cnstChangePassword = view.findViewById(R.id.cnstChangePassword)
        cnstOldPassword = view.findViewById(R.id.cnstOldPassword)
        cnstNewPassword = view.findViewById(R.id.cnstNewPassword)

        // Runs only after every view is bound, since each of these writes to the lateinit views.
        // Both flags start false, so the first render shows the change-password row and disabled
        // email and mobile fields.
        setData()
        manageChangePassword()
        manageEditView()

        etEmail.setText(kCurrentUser.email)
        etMobile.setText(kCurrentUser.phone_number)

        // Nothing in this file hides the password fields again except a successful response in
        // APIChangePassword.
        cnstChangePassword.setOnClickListener {
            isChangePassword = true
            manageChangePassword()
        }

        view.findViewById<Button>(R.id.btnReset).setOnClickListener {
            if (passwordValidation()) {
                APIChangePassword()
            }
        }

        view.findViewById<Button>(R.id.btnEdit).setOnClickListener {
            // The same button toggles: the first tap enters edit mode, and later taps validate and
            // save.
            if(isEditMode) {
                if (validation()) {
                    APIEditProfile()
                }
            }
            else {
                isEditMode = true
                manageEditView()
            }
        }

        view.findViewById<ConstraintLayout>(R.id.cnstLogout).setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(view.context)
            builder.setMessage("Are you sure want to logout ?")
                .setCancelable(false)
                .setPositiveButton("YES") { dialog, id ->
                    kCurrentUser.logout()

                    // Opens the login screen once logout is confirmed; nothing here finishes the
                    // current activity.
                    val intent = Intent(activity, LogIn::class.java)
                    startActivity(intent)
                }
                .setNegativeButton("No") { dialog, id ->
                    //  Action for 'NO' Button
                    dialog.cancel()
                }
            //Creating dialog box
            val alert: AlertDialog = builder.create()
            alert.show()
        }

        return view
    }

    /**
     * The photo click handler is attached only in edit mode, so the picture can be changed only
     * while editing; imgEdit switches between the done and edit icons to match.
     */
    fun manageEditView() {
        etEmail.isEnabled = isEditMode
        etMobile.isEnabled = isEditMode

        if(isEditMode) {
            imgCamera.visibility = View.VISIBLE

            imgProfile.setOnClickListener {
                showPictureDialog()
            }

            cnstFullName.visibility = View.VISIBLE
            imgEdit.setImageResource(R.drawable.ic_done)
        }
        else {
            imgCamera.visibility = View.GONE
            // Removing the listener makes taps on the photo do nothing outside edit mode.
            imgProfile.setOnClickListener(null)
            cnstFullName.visibility = View.GONE
            imgEdit.setImageResource(R.drawable.ic_edit)
        }
    }

    /**
     * Hides all three rows first and then shows one group, so exactly one state is visible
     * whatever was shown before.
     */
    fun manageChangePassword() {
        cnstChangePassword.visibility = View.GONE
        cnstOldPassword.visibility = View.GONE
        cnstNewPassword.visibility = View.GONE
        if(isChangePassword) {
            cnstOldPassword.visibility = View.VISIBLE
            cnstNewPassword.visibility = View.VISIBLE
        }
        else {
            cnstChangePassword.visibility = View.VISIBLE
        }
    }

    fun setData() {
        tvName.text = kCurrentUser.name
        etFullName.setText(kCurrentUser.name)
        etEmail.setText(kCurrentUser.email)
        etMobile.setText(kCurrentUser.phone_number)

        // An empty image string falls back to the bundled drawable. Otherwise Picasso loads the
        // value and shows that same drawable until the load finishes.
        if(kCurrentUser.image.count() == 0) {
            imgProfile.setImageResource(R.drawable.user_profile)
        } else {
            Picasso.with(imgProfile.context).load(kCurrentUser.image)
                .placeholder(R.drawable.user_profile).into(imgProfile)
        }
    }

    /**
     * Writes the trimmed text back into each field, so the user sees it and the request sends it.
     * Checks run in order and stop at the first failure, which sets an error on that field and
     * returns false. For example, name "  Ann " with an empty email becomes "Ann", the email gets
     * "Please enter email address", and the mobile is not checked.
     */
    fun validation(): Boolean {
        etFullName.setText(etFullName.text.toString().trim())
        etEmail.setText(etEmail.text.toString().trim())
        etMobile.setText(etMobile.text.toString().trim())

        if (etFullName.text.toString() == "") {
            etFullName.error = "Please enter Full Name"
        }
        else if (etEmail.text.toString() == "") {
            etEmail.error = "Please enter email address"
        }
        else if (!isValidEmail(etEmail.text.toString())) {
            etEmail.error = "Please enter valid email address"
        }
        else if (etMobile.text.toString() == "") {
            etMobile.error = "Please enter  Mobile Number"
        }
        else if (!isValidContact(etMobile.text.toString())) {
            etMobile.error = "Please enter valid Mobile Number"
        }
        else {
            return true
        }

        return false
    }

    /**
     * Works like validation but only checks that each password is present. Because the text is
     * trimmed first, a password of only spaces counts as empty.
     */
    fun passwordValidation(): Boolean {
        etOldPassword.setText(etOldPassword.text.toString().trim())
        etNewPassword.setText(etNewPassword.text.toString().trim())

        if (etOldPassword.text.toString() == "") {
            etOldPassword.error = "Please enter old password"
        }
        else if (etNewPassword.text.toString() == "") {
            etNewPassword.error = "Please enter new password"
        }
        else {
            return true
        }

        return false
    }

    fun APIChangePassword() {
        val si = ServiceVolley(this.requireActivity())
        APIController(si).post(
            APIUrl.changepassword,
            hashMapOf(
                "userid" to kCurrentUser.id,
                "old_password" to etOldPassword.text.toString(),
                "new_password" to etNewPassword.text.toString()
            )
        ) { response ->
            response?.let {
                // Only a value equal to Boolean true counts as success; a string "true" or the
                // number 1 would not.
                val status = response.get("status")

                if (status == true)
                {
                    isChangePassword = false
                    manageChangePassword()
                }

                // The server message is shown on both success and failure.
                val message = response.get("message").toString()
                // The activity?.let guard skips the toast if the response arrives after the
                // fragment has detached.
                activity?.let { Toast.makeText(it.applicationContext, message, Toast.LENGTH_SHORT).show() }

            }
        }
    }

    fun APIEditProfile() {

        val si = ServiceVolley(this.requireActivity())

        var imgMap = HashMap<String,Bitmap>()
        for (img in imageArrayList)
        {
            // Every put uses the key "image", so only the last bitmap in the list is sent.
            // onImagePicked clears the list before adding, so it normally holds at most one
            // bitmap.
            imgMap.put("image", img)
        }

        APIController(si).postWithImages(
            APIUrl.editprofile,
            hashMapOf(
                "userid" to kCurrentUser.id,
                "name" to etFullName.text.toString(),
                "email" to etEmail.text.toString(),
                "phone_number" to etMobile.text.toString()
            ),
            imgMap
        ) { response ->
            response?.let {
                val status = response.get("status")

                if (status == true)
                {
                    // The model is updated before setData runs, so the redraw reads the server's
                    // returned values instead of the old ones.
                    kCurrentUser.update(response.getJSONObject("User"))
                    isEditMode = false
                    manageEditView()
                    setData()
                }
                else {
                    // On failure the screen stays in edit mode so the user can correct the fields
                    // and tap again.
                    val message = response.get("message").toString()
                    activity?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(requireContext())
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        pictureDialog.setItems(pictureDialogItems
        ) { dialog, which ->
            when (which) {
                // The item index follows pictureDialogItems: 0 is the gallery and 1 is the camera.
                0 -> choosePhotoFromGallary()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK,
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        // Starting from the fragment sends the result to this fragment's onActivityResult with
        // GALLERY.
        startActivityForResult(galleryIntent, GALLERY)
    }

    private fun takePhotoFromCamera() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted. Asked by this fragment, so that the answer reaches its
            // onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                MY_CAMERA_REQUEST_CODE
            )
        } else {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(cameraIntent, CAMERA)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(cameraIntent, CAMERA)
            } else {
                Toast.makeText(context, "Permission has been not granted by user", Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun onImagePicked(bitmap: Bitmap)
    {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
        // Clearing before adding keeps at most one bitmap, and the preview appears at once, before
        // any upload.
        imageArrayList.clear()
        imageArrayList.add(bitmap)
        imgProfile.setImageBitmap(bitmap)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancellation is handled by the null checks on data and the bitmap rather than by
        // resultCode.
        if (requestCode == GALLERY) {
            if (data != null) {
                val contentURI = data.data
                try {
                    var bitmap = contentURI?.let {
                        // Passes 200 by 200 as the requested size; an IOException from decoding is
                        // caught below and shown as a toast.
                        BitmapConverter.decodeSampledBitmapFromUri(
                            requireContext(), it, 200, 200
                        )
                    }

                    if (bitmap != null) {
                        onImagePicked(bitmap)
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Failed!", Toast.LENGTH_SHORT).show()
                }
            }

        } else if (requestCode == CAMERA) {
            // No result data when the capture was cancelled
            val bitmap = data?.extras?.get("data") as? Bitmap
            // With no output URI given, ACTION_IMAGE_CAPTURE returns a small thumbnail in the
            // "data" extra, and that thumbnail is what gets uploaded.
            if (bitmap != null) {
                onImagePicked(bitmap)
            }

        }
    }
}
