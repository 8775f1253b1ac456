/*
 * Checks the app's pure rules under Robolectric: the email and mobile-number validators in both
 * their extension and plain-function forms, manageNull on values read with org.json, and what a
 * fresh User reads back after saving and after logout.
 */
package com.valtaza.brakelights

import com.valtaza.brakelights.Model.User
import com.valtaza.brakelights.Model.myehiclelist
import com.valtaza.brakelights.Utility.isValidContact
import com.valtaza.brakelights.Utility.isValidEmail
import com.valtaza.brakelights.Utility.manageNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    @Test
    fun emailAndMobileNumberRulesAgreeInBothForms() {
        // "ab@example" fails because the platform's email pattern needs a dotted domain; a space
        // or an empty local part fails too.
        val emails = mapOf("a.b@example.co.uk" to true, "ab@example" to false, "a b@example.com" to false, "@example.com" to false)
        for ((email, valid) in emails) {
            assertEquals(email, valid, email.isValidEmail())
            assertEquals(email, valid, isValidEmail(email))
        }
        // Digits are counted after an optional +: 14 is one too many, 12 and 10 pass, 9 is too
        // few, and dashes or an empty string never match.
        val numbers = mapOf("5550123456" to true, "+49155501234567" to false, "+441234567890" to true,
            "555012345" to false, "555-012-3456" to false, "" to false)
        for ((number, valid) in numbers) {
            assertEquals(number, valid, number.isValidContact())
            assertEquals(number, valid, isValidContact(number))
        }
    }

    @Test
    fun manageNullBlanksOnlyJsonNull() {
        val json = JSONObject("""{"a": null, "b": "null value", "c": ""}""")
        assertEquals("", json.getString("a").manageNull())
        assertEquals("", manageNull(json.getString("a")))
        // Only the exact text "null" is blanked, so "null value" passes through unchanged.
        assertEquals("null value", manageNull(json.getString("b")))
        assertEquals("", json.getString("c").manageNull())
    }

    @Test
    fun userSurvivesPreferencesAndLogoutKeepsOnlyToken() {
        val context = RuntimeEnvironment.getApplication()
        val user = User(context)
        // The token is set before update to show that update leaves it alone.
        user.firebaseToken = "token-1"
        user.update(JSONObject("""{"id": "7", "name": "Ann", "email": "ann@example.com", "phone_number": "5550123456", "image": null}"""))
        val restored = User(context)
        assertEquals(listOf("7", "Ann", "ann@example.com", "5550123456", "", "token-1"),
            listOf(restored.id, restored.name, restored.email, restored.phone_number, restored.image, restored.firebaseToken))

        // A vehicle is stored so that logout's clearing of the list can be seen.
        myehiclelist.update(org.json.JSONArray("""[{"id":"1","model":"m","make":"k","year":"y","color":"c","plate_number":"p","state":"s","alert_id":"","Images":[]}]"""))
        restored.logout()
        val after = User(context)
        // Logout blanks the id and name but keeps the Firebase token.
        assertEquals(listOf("", "", "token-1"), listOf(after.id, after.name, after.firebaseToken))
        assertTrue(myehiclelist.list.isEmpty())
    }
}
