/*
 * Helpers for Android UI code: ViewModel lookup, click throttling, dp and sp conversion, Flow
 * error handling, layout params chosen by parent type, and a one-per-second countdown. The
 * ViewModel helpers pass a store and an AndroidViewModelFactory to ViewModelProvider, so repeated
 * calls on the same owner return one instance. The countdown emits on Dispatchers.Default and
 * delivers ticks and completion on Dispatchers.Main.
 */
package com.alderel.base.ext.util

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import com.github.megatronking.stringfog.xor.StringFogImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

fun <T : AndroidViewModel> AppCompatActivity.createAndroidVM(name: Class<T>): T {
    // The activity's own viewModelStore holds the instance, so later calls on the same activity
    // get the same object.
    return ViewModelProvider(
        viewModelStore,
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    )[name]
}

fun <T : AndroidViewModel> Fragment.createAndroidVM(name: Class<T>): T {
    // The fragment's own store is used, but the factory needs the host's application. A fragment
    // with no activity ends in the thrown Exception.
    return activity?.let {
        ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(it.application)
        )[name]
    } ?: throw Exception(
        StringFogImpl().decrypt(byteArrayOf(), byteArrayOf())
    )
}

// Ignores further clicks until delayMillis have passed since the last accepted one.
private class ThrottleListener(
    val view: View,
    private val onClick: () -> Unit,
    private val delayMillis: Long,
) : View.OnClickListener {
    /**
     * Set to false by an accepted click and back to true by a runnable posted to the view, so
     * clicks in between are dropped.
     */
    private var isClickable = true
    override fun onClick(v: View?) {
        if (!isClickable) return
        isClickable = false
        onClick()
        // The window starts after onClick returns, so time spent inside onClick does not shorten
        // it.
        view.postDelayed({ isClickable = true }, delayMillis)
    }
}

fun View.setThrottleListener(delayMillis: Long = 1000, onClick: () -> Unit) {
    // Each call makes a new listener with its own flag and replaces any listener set before.
    setOnClickListener(ThrottleListener(this, onClick, delayMillis))
}

/**
 * Uses the system display metrics, not a context's, and toInt truncates: at density 1.5, 3.dp is
 * 4.5 and returns 4.
 */
val Int.dp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

val Float.dp: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics
    )

val Int.sp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

val Float.sp: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this,
        Resources.getSystem().displayMetrics
    )

fun <T> Flow<T>.catchError(bloc: (Throwable) -> Unit): Flow<T> {
    // The upstream error goes to bloc, and the flow then completes normally instead of throwing to
    // the collector.
    return catch {
        bloc(it)
    }
}

/**
 * The empty catch ends collection quietly after the last value emitted before an upstream error.
 * Errors thrown by bloc itself are downstream of catch and still propagate.
 */
suspend inline fun <T> Flow<T>.next(crossinline bloc: suspend (T) -> Unit) {
    catch { }.collect {
        bloc(it)
    }
}

fun View.generateLayoutParams(
    width: Int,
    height: Int,
    function: ((Int, Int) -> ViewGroup.LayoutParams?)? = null
): ViewGroup.LayoutParams? {
    // Every listed layout is a ViewGroup, so the plain ViewGroup branch must come last, and a
    // subclass of a listed layout gets that layout's params. With no parent, the optional function
    // decides, and the result is null when it is absent. The params are only returned, never set
    // on the view.
    return when (parent) {
        is LinearLayout -> LinearLayout.LayoutParams(width, height)
        is RelativeLayout -> RelativeLayout.LayoutParams(width, height)
        is FrameLayout -> FrameLayout.LayoutParams(width, height)
        is ConstraintLayout -> ConstraintLayout.LayoutParams(width, height)
        is ViewGroup -> ViewGroup.LayoutParams(width, height)
        else -> function?.invoke(width, height)
    }
}

fun countDownCoroutines(
    total: Int,
    onTick: (Int) -> Unit,
    onFinish: () -> Unit,
    scope: CoroutineScope = GlobalScope
): Job {
    // Emits total down to 0 with a one-second delay after each value. For example, total 2 gives
    // ticks 2, 1, 0 and onFinish about three seconds later, while a negative total emits nothing
    // and finishes at once.
    return flow {
        for (i in total downTo 0) {
            emit(i)
            delay(1000)
        }
    }
        .flowOn(Dispatchers.Default)
        .onCompletion {
            onFinish()
        }
        .onEach {
            // The second flowOn moves this step and onCompletion onto the main dispatcher, while
            // the loop above stays on Default.
            onTick(it)
        }
        .flowOn(Dispatchers.Main)
        .launchIn(scope)
}
