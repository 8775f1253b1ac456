/*
 * Collects a business ad's fields and up to four images, checks them, and uploads them as a post
 * with images. onCreate binds the fields in Init before action wires the submit button that reads
 * them, then sets up the horizontal image strip. Images reach imageArrayList through the gallery
 * or camera result in onActivityResult. The same list backs the strip's adapter, so deletions
 * there change what is uploaded. Address and coordinates come from the file-level variables, which
 * onStart copies into the GPS field when addAddress is set.
 */
package com.valtaza.brakelights.Other

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Utility.BitmapConverter
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import com.valtaza.brakelights.Utility.isValidContact
import com.valtaza.brakelights.Utility.isValidEmail
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * File-level state outside any instance. This file only reads lat, lng and address and only clears
 * addAddress. APICreateAds sends lat and lng as they stand, which is 0.0 if they are unchanged.
 */
var lat = 0.0;
var lng = 0.0;
var addAddress = false;
var address = "";

class CreateAds : AppCompatActivity() {

    companion object {
        /**
         * Request code for the storage permission asked for in onStart.
         */
        const val REQUEST_PERMISSION = 1
    }

    var recyclerView: RecyclerView? = null
    var imageArrayList = ArrayList<Bitmap>()
    private val GALLERY = 1
    private val CAMERA = 2
    private val MY_CAMERA_REQUEST_CODE = 100
    private lateinit var btnCreateAds: Button
    private lateinit var businessName: EditText
    private lateinit var emailAddress: EditText
    private lateinit var description: EditText
    private lateinit var service: EditText
    private lateinit var workingHour: EditText
    private lateinit var contact: EditText
    private lateinit var gpsLocation: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_ads)

        // Init must run before action, because the submit listener that action registers is set on
        // the lateinit btnCreateAds.
        Init()
        action()

        this.recyclerView = findViewById(R.id.recycleViewCA)
        recyclerView!!.layoutManager = LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)


        val btnAddImage = findViewById<Button>(R.id.btnAddImageCA)
        btnAddImage.setOnClickListener {
            // Sizes 0 through 3 open the picker, so the list can reach four images before the
            // toast blocks more.
            if (imageArrayList.size <=3){
                showPictureDialog()
            }else{
                Toast.makeText(applicationContext,"maximum four images uploads",Toast.LENGTH_SHORT).show()
            }
        }

        val btnBack = findViewById<Button>(R.id.btnBackCA)
        btnBack.setOnClickListener {
            onBackPressed()
        }

        val btnAddress = findViewById<Button>(R.id.btnAddGpsLocation)
        btnAddress.setOnClickListener {
            val intent = Intent(this, AddAddress::class.java)
            startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // This also runs when the user returns from AddAddress. The flag is cleared after use so a
        // later start does not overwrite what the user typed.
        if (addAddress){
        gpsLocation.setText(address)
        }
        addAddress = false
        // Asks for storage permission on every start while it is not granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )!= PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
        }
    }

    private fun Init() {
        btnCreateAds = findViewById(R.id.btnCreateAds)
        businessName = findViewById(R.id.etBusinessNameCA)
        emailAddress = findViewById(R.id.etEmailAddressCA)
        description = findViewById(R.id.etDescriptionCA)
        service = findViewById(R.id.etServiceCA)
        workingHour = findViewById(R.id.etWorkingHourCA)
        contact = findViewById(R.id.etContactCA)
        gpsLocation = findViewById(R.id.etGPSLocationCA)
    }



    private fun action() {
        btnCreateAds.setOnClickListener {
            if (validation()){
                APICreateAds()
            }
        }
    }

    fun validation(): Boolean {
        // Strip leading and trailing control characters and spaces from every field
        businessName.setText(businessName.text.toString().trim { it <= ' ' })
        emailAddress.setText(emailAddress.text.toString().trim { it <= ' ' })
        description.setText(description.text.toString().trim { it <= ' ' })
        service.setText(service.text.toString().trim { it <= ' ' })
        workingHour.setText(workingHour.text.toString().trim { it <= ' ' })
        contact.setText(contact.text.toString().trim { it <= ' ' })
        gpsLocation.setText(gpsLocation.text.toString().trim { it <= ' ' })


        // Checks run in order and only the first failure is flagged. With both email and
        // description empty, only the email field shows an error.
        if (imageArrayList.size == 0){
            Toast.makeText(applicationContext,"Please select at least 1 image",Toast.LENGTH_SHORT).show()
        }else if (businessName.text.toString() == ""){
            businessName.setError("Please enter business name")
        }else if (emailAddress.text.toString() == ""){
            emailAddress.setError("Please enter email address")
        }else if (!isValidEmail(emailAddress.text.toString())){
            emailAddress.setError("Please enter valid email address")
        }else if (description.text.toString() == ""){
            description.setError("Please enter description")
        }else if (service.text.toString() == ""){
            service.setError("Please enter service")
        }else if (workingHour.text.toString() == ""){
            workingHour.setError("Please enter working hour")
        }else if (contact.text.toString() == ""){
            contact.setError("Please enter contact number")
        }else if (!isValidContact(contact.text.toString())){
            contact.setError("Please enter valid contact number")
        }else if (gpsLocation.text.toString() == ""){
            gpsLocation.setError("Please enter GPS location")
        }else{
            return true
        }
        return false
    }

    fun APICreateAds() {
        val volley = ServiceVolley(this)
        val serverController = APIController(volley)
        val files : MutableMap<String, Bitmap> = hashMapOf()
        // Keys follow list order, so three images become image[0], image[1] and image[2].
        var i = 0
        for (bitmap in imageArrayList) {
            files["image[$i]"] = bitmap
            i ++
        }
        val params : MutableMap<String, String> = hashMapOf()
        // All values are the trimmed texts that validation wrote back into the fields.
        params["userid"] = kCurrentUser.id
        params["name"] = businessName.text.toString()
        params["email"] = emailAddress.text.toString()
        params["description"] = description.text.toString()
        params["address"] = gpsLocation.text.toString()
        params["services"] = service.text.toString()
        params["working_hours"] = workingHour.text.toString()
        params["contact"] = contact.text.toString()
        params["latitude"] = lat.toString()
        params["longitude"] = lng.toString()

        serverController.postWithImages(APIUrl.createad, params, files) { response ->
            if (response != null) {
                // Success closes the screen. A status other than true shows the server message,
                // and a null response shows nothing.
                if (response.get("status") == true) {
                    onBackPressed()
                }
                else
                {
                    Toast.makeText(applicationContext, response.get("message").toString(), Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        // which is the tapped item's index in pictureDialogItems: 0 for gallery, 1 for camera.
        pictureDialog.setItems(pictureDialogItems) { dialog, which ->
            when (which) {
                0 -> choosePhotoFromGallary()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY)
    }

    private fun takePhotoFromCamera() {
        // Without camera permission this only asks for it. onRequestPermissionsResult then
        // launches the camera once the user grants it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), MY_CAMERA_REQUEST_CODE)

        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(intent, CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera request code is acted on here.
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(intent, CAMERA)
            } else {
                Toast.makeText(applicationContext, "Permission has been not granted by user", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Adds the picked image to the list and refreshes the preview strip
    private fun onImagePicked(bitmap: Bitmap)  {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
        imageArrayList.add(bitmap)
        // A new adapter is built over the same list each time, so it shows every image added so
        // far.
        recyclerView!!.adapter = AddVehicleImageAdapter(imageArrayList,this)
        recyclerView!!.adapter!!.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled gallery pick arrives with null data and adds nothing.
        if (requestCode == GALLERY) {
            if (data != null) {
                val contentURI = data.data
                try {
                    var bitmap:Bitmap? = null
                    if (contentURI != null) {
                        // The image is read from the chosen URI, with 200 by 200 passed to
                        // BitmapConverter. A null result adds nothing.
                        bitmap = BitmapConverter.decodeSampledBitmapFromUri(this,contentURI, 200, 200)
                    }
                    if (bitmap != null){
                    onImagePicked(bitmap)
                    }
                }
                catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == CAMERA) {
            // Without EXTRA_OUTPUT, the camera app returns a small thumbnail Bitmap under the data
            // extra. The as? cast yields null if it is absent, and then nothing is added.
            val thumbnail = data?.extras?.get("data") as? Bitmap
            if (thumbnail != null) {
                onImagePicked(thumbnail)
            }
        }
    }

}
