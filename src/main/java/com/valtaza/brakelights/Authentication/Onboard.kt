/*
 * Shows a three-page swipe introduction in a full-screen window, then opens LogIn. onCreate sets
 * the window flags before inflating the layout, builds the pager and hides the get-started area.
 * Each scroll callback stores the page in currentPage and redraws the three dots through
 * managePageDots, which reveals the get-started area once the third page is reached. Both the skip
 * button and the get-started area start LogIn.
 */
package com.valtaza.brakelights.Authentication

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.valtaza.brakelights.R

class Onboard : AppCompatActivity() {
    /**
     * Page index reported by the pager while scrolling; in managePageDots any value other than 0
     * or 1 selects the third dot.
     */
    var currentPage: Int = 0
    private lateinit var imgDot1: ImageView
    private lateinit var imgDot2: ImageView
    private lateinit var imgDot3: ImageView
    private lateinit var cnstGetStarted: ConstraintLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()
        setContentView(R.layout.activity_onboard)
        // Runs before cnstGetStarted is assigned, which works only because currentPage is still 0
        // and managePageDots therefore does not read that lateinit field yet.
        setViewPager()
        cnstGetStarted = findViewById(R.id.cnstGetStarted)
        // Stays hidden until managePageDots sees the third page; nothing shown here hides it again
        // after that.
        cnstGetStarted.visibility = View.INVISIBLE
        cnstGetStarted.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@Onboard, LogIn::class.java)
                startActivity(intent)
            }
        })
        val btnSkip = findViewById<Button>(R.id.btnSkip)
        btnSkip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@Onboard, LogIn::class.java)
                startActivity(intent)
            }
        })
    }

    fun setFullScreen() {
        // Sets or clears the given window flag bits
        fun setWindowFlag(bits: Int, on: Boolean) {
            val win = window
            val winParams = win.attributes
            if (on) {
                winParams.flags = winParams.flags or bits
            } else {
                // Combining with the inverse clears only the given bits, for example flags 0b0101
                // with bits 0b0100 becomes 0b0001.
                winParams.flags = winParams.flags and bits.inv()
            }
            // Writing the changed attributes back is what makes the window apply them.
            win.attributes = winParams
        }

        // On KitKat only, a translucent status bar is how content is allowed to show behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            // Lets the layout extend under the status bar while keeping insets stable.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the translucent flag is cleared again and a transparent bar color
            // is used instead.
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    fun setViewPager() {

        imgDot1 = findViewById(R.id.imgDot1)
        imgDot2 = findViewById(R.id.imgDot2)
        imgDot3 = findViewById(R.id.imgDot3)
        managePageDots()
        val mPager = findViewById<ViewPager>(R.id.viewpager)
        // With three pages, a limit of 2 keeps every page alive from any position.
        mPager.offscreenPageLimit=2
        mPager.adapter = OnboardAdapter(this@Onboard)
        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
                print(position)
                // position is the leftmost page visible during a drag, so the dots can change
                // before a swipe settles.
                currentPage = position
                managePageDots()
            }

            override fun onPageSelected(position: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    fun managePageDots() {
        // Resets every dot first, so exactly one shows as selected afterwards.
        imgDot1.setImageResource(R.drawable.ic_page_unselected)
        imgDot2.setImageResource(R.drawable.ic_page_unselected)
        imgDot3.setImageResource(R.drawable.ic_page_unselected)

        if (currentPage == 0)
            imgDot1.setImageResource(R.drawable.ic_page_selected)
        else if (currentPage == 1)
            imgDot2.setImageResource(R.drawable.ic_page_selected)
        else {
            imgDot3.setImageResource(R.drawable.ic_page_selected)
            cnstGetStarted.visibility = View.VISIBLE
        }
    }
}
