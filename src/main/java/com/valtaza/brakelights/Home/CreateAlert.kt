/*
 * Collects a plate number and a state for a new alert and posts them to the server. onCreateView
 * must run first, because it binds the lateinit fields and fills the spinner from utils.stateList.
 * submitBtnClick then runs validation and, only if that passes, APICreateAlert, which sends the
 * current user's id, the plate, a fixed country of "USA" and the chosen state through
 * APIController. A true status is reported to the registered AlertCreateSuccess listener; any
 * other status shows the server's message as a toast.
 */
package com.valtaza.brakelights.Home

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import com.valtaza.brakelights.Utility.utils
import org.json.JSONObject

class CreateAlert : Fragment() {
    lateinit var CarNumberCA : EditText
    lateinit var spState : Spinner

    /**
     * Optional; if no listener is set, a successful creation is not reported anywhere.
     */
    var listener : AlertCreateSuccess? = null

    fun setAlertCreateSuccess(listener: AlertCreateSuccess?){
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_create_alert, container, false)
        CarNumberCA = view.findViewById<EditText>(R.id.etCarNumberCA)
        spState = view.findViewById<Spinner>(R.id.spState)

        val spinnerAdapter = ArrayAdapter(requireActivity(),R.layout.spinner_item, utils.stateList)
        spState.adapter = spinnerAdapter

        return view
    }

    fun submitBtnClick(){
        if (validation()){
            APICreateAlert()
        }
    }

    fun validation() : Boolean{
        // Trimming strips spaces and control characters from both ends and writes the result back
        // to the field, so "  ABC123 " is both checked and sent as "ABC123".
        CarNumberCA.setText(CarNumberCA.text.toString().trim { it <= ' ' })

        if (CarNumberCA.text.toString() == ""){
            CarNumberCA.error = "Please enter car number"
        }else if (spState.selectedItem.toString().toLowerCase() == "select state"){
            Toast.makeText(this.context, "Please select state", Toast.LENGTH_SHORT).show()
        }else{
            return true
        }
        // Reached only when a check failed, after the field error or the toast has already been
        // shown.
        return false
    }

    // MARK - API Calls
    fun APICreateAlert(){
        val service = ServiceVolley(requireActivity())
        val api = APIController(service)

        val prams = HashMap<String, String>()
        prams["userid"] = kCurrentUser.id
        prams["plate_number"] = CarNumberCA.text.toString()
        prams["country"] = "USA"
        prams["state"] = spState.selectedItem.toString()

        // A null response does nothing: no toast and no callback.
        api.post(APIUrl.createalert, prams) { json: JSONObject? ->
            if (json != null){
                // json[...] calls JSONObject.get, which throws if the key is absent; status must
                // be the Boolean true, so a string "true" takes the error branch.
                val status = json["status"]
                if (status == true){
                    this.listener?.onAlertCreateSuccess("Alert created")
                }else{
                    val message = json["message"].toString()
                    Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    interface AlertCreateSuccess{
        fun onAlertCreateSuccess(message: String)
    }
}
