/*
 * Keeps a user profile in memory and mirrors it to a private SharedPreferences file named by
 * preferenceKey. Building a User loads the saved values at once. update copies the JSON fields in
 * and saves them. logout clears the profile, resets the shared vehicle, alert and ad lists, and
 * saves the cleared values. kCurrentUser holds the process-wide instance, and reading it before it
 * is assigned throws UninitializedPropertyAccessException.
 */
package com.valtaza.brakelights.Model

import android.content.Context
import android.content.SharedPreferences

import com.valtaza.brakelights.Utility.manageNull

import org.json.JSONObject

lateinit var kCurrentUser: User

class User(context: Context) {

    var id: String = ""
    var name: String = ""
    var email: String = ""
    var phone_number: String = ""
    var image: String = ""
    /**
     * loadFromPreferences falls back to this same value, so a user with nothing saved reads "123".
     */
    var firebaseToken:String = "123"

    private val context: Context = context
    /**
     * This must be declared above init. Property initializers run in source order, so
     * loadFromPreferences in init can only see this file name because it is already set.
     */
    var preferenceKey: String = "user"


    init {
        loadFromPreferences()
    }

    /**
     * firebaseToken is not read from the JSON. It keeps its loaded or assigned value and is saved
     * with the rest.
     */
    fun update(data: JSONObject) {

        this.id = manageNull(data.getString("id"))
        this.name = manageNull(data.getString("name"))
        this.email = manageNull(data.getString("email"))
        this.phone_number = manageNull(data.getString("phone_number"))
        this.image = manageNull(data.getString("image"))

        saveToPreferences()
    }


    fun saveToPreferences() {

        // MODE_PRIVATE keeps the preferences file private to the app.
        val pref: SharedPreferences? = this.context.getSharedPreferences(this.preferenceKey, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = pref?.edit()


        editor?.putString("id", this.id)
        editor?.putString("name", this.name)
        editor?.putString("email", this.email)
        editor?.putString("phone_number", this.phone_number)
        editor?.putString("image", this.image)
        editor?.putString("firebaseToken", this.firebaseToken)
        // commit writes synchronously on the calling thread, and its boolean success result is
        // ignored.
        editor?.commit()


    }

    fun loadFromPreferences() {

        val pref: SharedPreferences = this.context.getSharedPreferences(this.preferenceKey, Context.MODE_PRIVATE)


        this.id = manageNull(pref.getString("id", "")!!)
        this.name = manageNull(pref.getString("name", "")!!)
        this.email = manageNull(pref.getString("email", "")!!)
        this.phone_number = manageNull(pref.getString("phone_number", "")!!)
        this.image = manageNull(pref.getString("image", "")!!)
        this.firebaseToken = manageNull(pref.getString("firebaseToken", "123")!!)
    }



    /**
     * firebaseToken is left as it is, so it survives logout and is written back by
     * saveToPreferences.
     */
    fun logout() {

        myadslist = MyAdsList()

        alertlist = MyVehicleList()
        myehiclelist = MyVehicleList()

        this.id = ""
        this.name = ""
        this.email = ""
        this.phone_number = ""
        this.image = ""

        saveToPreferences()
    }
}
