/*
 * Robolectric tests of three app utilities: the exact multipart body VolleyMultipartRequest writes
 * for one field and one picture, the sizes decodeSampledBitmapFromUri gives gallery pictures
 * against a 200×200 request, and the date text TimeStampToDate makes from server timestamps read
 * by longFrmStr.
 */
package com.valtaza.brakelights

import com.android.volley.Request
import com.valtaza.brakelights.Utility.BitmapConverter
import com.valtaza.brakelights.Utility.Networking.VolleyMultipartRequest
import com.valtaza.brakelights.Utility.TimeStampToDate
import com.valtaza.brakelights.Utility.longFrmStr
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class VehicleRulesTest {

    @Test
    fun multipartBodyCarriesEachFieldAndEachPictureUnderItsName() {
        val request = object : VolleyMultipartRequest(Request.Method.POST, "http://127.0.0.1/", {}, {}) {
            override fun getParams() = mapOf("model" to "Škoda")
            override fun getByteData() = mapOf("image[0]" to DataPart("image[0].jpg", byteArrayOf(1, 2), "image/jpeg"))
        }
        // The boundary is read back from the content type, so the expected body can be built
        // around whatever boundary the request chose.
        val boundary = request.bodyContentType.removePrefix("multipart/form-data; boundary=")
        assertEquals("--$boundary\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\nŠkoda\r\n" +
            "--$boundary\r\nContent-Disposition: form-data; name=\"image[0]\"; filename=\"image[0].jpg\"\r\n" +
            "Content-Type: image/jpeg\r\n\r\n\u0001\u0002\r\n--$boundary--\r\n", String(request.body, Charsets.UTF_8))
    }

    @Test
    fun galleryPicturesAreHalvedWhileBothSidesStayAtLeastTheAskedSize() {
        val app = RuntimeEnvironment.getApplication()
        fun decoded(width: Int, height: Int) = BitmapConverter.decodeSampledBitmapFromUri(app, galleryPicture(app, width, height), 200, 200)!!
            .let { listOf(it.width, it.height) }
        assertEquals(listOf(400, 300), decoded(800, 600))
        // 1600×400 is halved only once, because halving again would make the height 100, below the
        // asked 200.
        assertEquals(listOf(800, 200), decoded(1600, 400))
        assertEquals(listOf(150, 150), decoded(150, 150))
    }

    @Test
    fun notificationDatesReadTheServersUnixSeconds() {
        val zone = TimeZone.getDefault()
        // The zone is forced to UTC so the expected strings do not depend on the machine, and
        // finally restores it so other tests keep their own.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("14 Nov 2023, 10:13 PM", TimeStampToDate(longFrmStr(" 1700000000 ")))
            // Text that is not a number is expected to read as zero, the epoch.
            assertEquals("01 Jan 1970, 12:00 AM", TimeStampToDate(longFrmStr("soon")))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
