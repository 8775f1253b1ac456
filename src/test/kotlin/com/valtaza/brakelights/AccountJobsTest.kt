package com.valtaza.brakelights

import com.valtaza.brakelights.Authentication.Onboard
import com.valtaza.brakelights.Authentication.Splash
import com.valtaza.brakelights.Home.DaseBoard
import com.valtaza.brakelights.Model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    @Test
    fun launchOpensOnboardWithoutUserAndDashboardWithOne() {
        val splash = launch()
        assertTrue(splash is Splash)
        assertTrue(next<android.app.Activity>(splash) is Onboard)

        User(RuntimeEnvironment.getApplication()).update(newUser())
        val again = launch()
        assertTrue(next<android.app.Activity>(again) is DaseBoard)
    }

    @Test
    fun logInSavesUserAndOpensDashboard() {
        val user = newUser()
        val board = logIn(user)
        assertEquals(user.getString("id"), User(board).id)
    }

    @Test
    fun registerOpensDashboard() {
        val board = signUp("New Driver")
        assertEquals("New Driver", User(board).name)
    }
}
