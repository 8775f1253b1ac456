/*
 * Screen that gathers a vehicle's details and up to four photos, checks them, and posts them with
 * the images to the create-vehicle endpoint. onCreate binds the views through Init, then wires the
 * submit button in action, so Init must run first. The add-image button opens a gallery-or-camera
 * dialog, and the picked bitmap returns through onActivityResult into onImagePicked, which appends
 * to imageArrayList. The camera path may first detour through a permission request and
 * onRequestPermissionsResult. Submitting runs validation and, only if it passes, APIAddVehicle,
 * which sends the form fields and every collected bitmap in one request.
 */
package com.valtaza.brakelights.Other

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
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
import com.valtaza.brakelights.Utility.utils

import java.io.ByteArrayOutputStream
import java.io.IOException

import org.json.JSONObject

class AddVehicle : AppCompatActivity() {
    private lateinit var btnAddVehicle: Button
    private lateinit var carModel: EditText
    private lateinit var carMaker: EditText
    private lateinit var carYear: EditText
    private lateinit var carColor: EditText
    private lateinit var carPlateNumber: EditText
    var recyclerView: RecyclerView? = null
    /**
     * Shared by the image list adapter and the upload, and grows by one per picked photo; nothing
     * removes entries.
     */
    var imageArrayList: ArrayList<Bitmap> = ArrayList()
    /**
     * Request codes that tell onActivityResult which picker returned (GALLERY or CAMERA) and let
     * onRequestPermissionsResult recognise its own camera request.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    private val MY_CAMERA_REQUEST_CODE = 100
    lateinit var spState: Spinner
    private var byteArray1:  ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_vehicle)
        Init()
        action()
        recyclerView = findViewById(R.id.recycleViewAV)
        recyclerView!!.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The dialog opens only while 0 to 3 images are held, so the fourth pick is the last; with
        // 4 held, a toast is shown instead.
        findViewById<Button>(R.id.btnAddImageAV).setOnClickListener { v: View? ->
            if (imageArrayList.size <= 3) {
                showPictureDialog()
            } else {
                Toast.makeText(applicationContext, "maximum four images uploads", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.btnBackAV).setOnClickListener {
            onBackPressed()
        }
    }

    private fun Init() {
        btnAddVehicle=findViewById(R.id.btnAddVehicleAV)
        carModel=findViewById(R.id.etCarModelAV)
        carMaker=findViewById(R.id.etCarMakerAV)
        carYear=findViewById(R.id.etCarYearAV)
        carColor=findViewById(R.id.etCarColorAV)
        carPlateNumber=findViewById(R.id.etCarPlateNumberAV)
        spState = findViewById(R.id.spState)
        // Fills the state spinner from utils.stateList using the custom spinner_item row layout.
        val adp = ArrayAdapter(this, R.layout.spinner_item, utils.stateList)
        spState.adapter = adp
    }

    private fun action() {
        btnAddVehicle.setOnClickListener {
            if (validation()){
                APIAddVehicle()
            }
        }
    }

    /**
     * Writes each trimmed value back into its field, so the upload later sends the trimmed text.
     * Checks run in a fixed order and stop at the first failure, marking only that field; true is
     * returned only when every check passes.
     */
    fun validation(): Boolean {
        carModel.setText(carModel.text.toString().trim { it <= ' ' })
        carMaker.setText(carMaker.text.toString().trim { it <= ' ' })
        carYear.setText(carYear.text.toString().trim { it <= ' ' })
        carColor.setText(carColor.text.toString().trim { it <= ' ' })
        carPlateNumber.setText(carPlateNumber.text.toString().trim { it <= ' ' })

        if (imageArrayList.size==0) {
            Toast.makeText(applicationContext,"Please select at least 1 image",Toast.LENGTH_SHORT).show()
        }  else if (carModel.text.toString() == "") {
            carModel.error = "Please enter car model"
        }  else if (carMaker.text.toString() == "") {
            carMaker.error = "Please enter car maker"
        }  else if (carYear.text.toString() == "") {
            carYear.error = "Please enter car year"
        }  else if (carColor.text.toString() == "") {
            carColor.error = "Please enter car color"
        }  else if (carPlateNumber.text.toString() == "") {
            carPlateNumber.error = "Please enter car plate number"
        }else if(spState.selectedItem.toString().toLowerCase()=="select state"){
            Toast.makeText(this,"Please select state",Toast.LENGTH_SHORT).show()
            return false
        }
        else {
            return true
        }
        // Reached by every failing branch above except the state check, which returns false
        // itself.
        return false
    }


    fun APIAddVehicle() {
        val volleyService = ServiceVolley(this)
        val apiController = APIController(volleyService)
        // Keys follow list order: three images become image[0], image[1] and image[2].
        var imgMap = HashMap<String, Bitmap>()
        var i=0;
        imageArrayList.forEach {
            imgMap["image[$i]"] =it;
            i+=1;
        }


        val params = HashMap<String, Any?>()
        params["userid"] = kCurrentUser.id
        params["model"] = carModel.text.toString()
        params["make"] = carMaker.text.toString()
        params["year"] = carYear.text.toString()
        params["color"] = carColor.text.toString()
        params["plate_number"] = carPlateNumber.text.toString()
        // The country is always sent as "USA"; only the state comes from the form.
        params["country"] = "USA"
        params["state"] = spState.selectedItem.toString()
        // A null result does nothing. A status of true closes the screen, and any other status
        // shows the server's message.
        apiController.postWithImages(APIUrl.createvehicle, params, imgMap) { result: JSONObject? ->
                result?.let {
                    if (it["status"] == true) {
                        onBackPressed()
                    } else {
                        Toast.makeText(applicationContext, "${it["message"]}", Toast.LENGTH_SHORT).show()
                    }
                }
        }

    }


    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        // which is the tapped item's index in pictureDialogItems, so 0 opens the gallery and 1
        // opens the camera.
        pictureDialog.setItems(pictureDialogItems
        ) { dialog, which ->
            when (which) {
                0 -> choosePhotoFromGallary()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY)
    }

    private fun takePhotoFromCamera() {
        // Without camera permission, this tap only asks for it, and the camera opens later from
        // onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), MY_CAMERA_REQUEST_CODE)
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(intent, CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // An empty grantResults array is treated like a denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(cameraIntent, CAMERA)
            } else {
                Toast.makeText(applicationContext, "Permission has been not granted by user", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onImagePicked(bitmap: Bitmap) {
        val outStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream)
        // Each pick installs a fresh adapter over the same list, so the row shows every image
        // collected so far.
        imageArrayList.add(bitmap)
        recyclerView!!.adapter = AddVehicleImageAdapter(imageArrayList,this@AddVehicle)
        recyclerView!!.adapter!!.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked here; a cancelled pick is caught by data being null.
        if (requestCode == GALLERY) {
            if (data != null) {
                val uri = data.data
                var bitmap: Bitmap?
                try {
                    // Decodes the picked URI through BitmapConverter, passing 200 and 200. A null
                    // URI or a null bitmap adds nothing.
                    bitmap = uri?.let { BitmapConverter.decodeSampledBitmapFromUri(this, it, 200, 200) }
                    if (bitmap != null) {
                        onImagePicked(bitmap)
                    }
                } catch (e: IOException) {
                    // Only an IOException from decoding reaches here, and the user sees a short
                    // failure toast.
                    e.printStackTrace()
                    Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == CAMERA) {
            // No thumbnail is returned when the capture is cancelled
            val thumbnail = data?.extras?.get("data") as? Bitmap
            if (thumbnail != null) {
                onImagePicked(thumbnail)
            }
        }
    }
}
