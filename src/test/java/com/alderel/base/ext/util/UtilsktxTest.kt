/*
 * Robolectric tests for the helpers, run at xhdpi so density is 2 and unit results are exact.
 * Delayed main-thread work is driven by hand through the shadow main looper.
 */
package com.alderel.base.ext.util

import android.app.Application
import android.os.Looper
import android.view.*
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.*
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class UtilsktxTest {
    class VM(app: Application) : AndroidViewModel(app)

    /**
     * Builds an activity of the given class, takes it through setup to the resumed state, and
     * returns it.
     */
    private fun <T : FragmentActivity> start(c: Class<T>) = Robolectric.buildActivity(c).setup().get()
    private fun looper() = shadowOf(Looper.getMainLooper())

    @Test fun activityViewModel() {
        val a = start(AppCompatActivity::class.java)
        /**
         * assertSame shows that the second call reuses the instance held in the activity's store.
         */
        assertSame(a.createAndroidVM(VM::class.java), a.createAndroidVM(VM::class.java))
    }

    @Test fun fragmentViewModel() {
        val f = Fragment()
        // commitNow attaches the fragment synchronously, so its activity is set before the calls
        // below.
        start(FragmentActivity::class.java).supportFragmentManager.beginTransaction().add(f, "f").commitNow()
        assertSame(f.createAndroidVM(VM::class.java), f.createAndroidVM(VM::class.java))
        // A fresh Fragment has no activity, so the fallback Exception is thrown.
        assertThrows(Exception::class.java) { Fragment().createAndroidVM(VM::class.java) }
    }

    @Test fun throttle() {
        val a = start(FragmentActivity::class.java)
        val v = View(a).also { (a.window.decorView as ViewGroup).addView(it) }
        var n = 0
        v.setThrottleListener(500) { n++ }
        // The second click falls inside the 500 ms window and is ignored.
        v.performClick(); v.performClick()
        assertEquals(1, n)
        // Advancing the main looper by 500 ms runs the posted runnable that re-enables clicks.
        looper().idleFor(Duration.ofMillis(500))
        v.performClick()
        assertEquals(2, n)
    }

    @Test fun units() {
        // Density 2 turns 10 into 20 and 7.5 into 15 with no truncation.
        assertEquals(20, 10.dp); assertEquals(15f, 7.5f.dp, 0f)
        assertEquals(20, 10.sp); assertEquals(15f, 7.5f.sp, 0f)
    }

    @Test fun flows() = runBlocking {
        val src = flow { emit(1); error("x") }
        val got = mutableListOf<Any>()
        // catchError passes the message "x" to the block after value 1 and completes. Then next
        // collects 1 again and swallows the same error.
        src.catchError { got += it.message!! }.collect { got += it }
        src.next { got += it }
        assertEquals(listOf(1, "x", 1), got)
    }

    @Test fun layoutParams() {
        val v = View(RuntimeEnvironment.getApplication())
        // With no parent and no function the result is null. The next call shows that the
        // function's result is returned as is.
        assertNull(v.generateLayoutParams(1, 2))
        val own = ViewGroup.LayoutParams(1, 2)
        assertSame(own, v.generateLayoutParams(1, 2) { _, _ -> own })
        LinearLayout(v.context).addView(v)
        val p = v.generateLayoutParams(1, 2) as LinearLayout.LayoutParams
        // The parent type picks the params class, and width and height pass through unchanged.
        assertEquals(1 to 2, p.width to p.height)
        (v.parent as ViewGroup).removeView(v)
        ConstraintLayout(v.context).addView(v)
        assertTrue(v.generateLayoutParams(1, 2) is ConstraintLayout.LayoutParams)
    }

    @Test fun countDown() {
        val ticks = mutableListOf<Int>()
        var done = false
        // Runs in GlobalScope. Ticks and onFinish are dispatched to the main looper, which the
        // loop below idles every 10 ms for up to 10 real seconds.
        countDownCoroutines(2, { ticks += it }, { done = true })
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) { looper().idle(); Thread.sleep(10) }
        // A total of 2 yields three ticks counting down to 0.
        assertEquals(listOf(2, 1, 0), ticks)
        assertTrue(done)
    }
}
