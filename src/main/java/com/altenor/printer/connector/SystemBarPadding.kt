/*
 * Moves a view's content clear of the system bars and display cutout, as added padding or as top
 * and bottom margins. Both public extensions install an insets listener, run one pass at once if
 * the view is attached or else on its first attach, and then request a fresh insets dispatch. The
 * top value is the largest of the inset top, the framework status bar height and the cutout's safe
 * top. Left, right and bottom come from the insets alone. The padding variant adds to the padding
 * captured at install time, while the margin variant overwrites the margins.
 */
package com.altenor.printer.connector

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.altenor.printer.connector.log.RunLog
import kotlin.math.max

/**
 * Pads the view by the system-bar and display-cutout insets, on top of its own padding.
 * The top uses the largest of the inset top, the framework status bar height and the
 * cutout's safe top. The measured values are logged once per view.
 */
fun View.applySystemBarPadding() {
    // Captured once, so every later pass adds insets to this base and repeated passes give the
    // same padding.
    val baseLeft = paddingLeft
    val baseTop = paddingTop
    val baseRight = paddingRight
    val baseBottom = paddingBottom

    ViewCompat.setOnApplyWindowInsetsListener(this) { _, compat ->
        applyPadding(this, baseLeft, baseTop, baseRight, baseBottom, compat)
        // Insets are returned unconsumed, so child views still receive them.
        compat
    }

    if (isAttachedToWindow) {
        applyPadding(this, baseLeft, baseTop, baseRight, baseBottom, ViewCompat.getRootWindowInsets(this))
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removing itself means the initial pass runs only on the first attach.
                removeOnAttachStateChangeListener(this)
                applyPadding(this@applySystemBarPadding, baseLeft, baseTop, baseRight, baseBottom, ViewCompat.getRootWindowInsets(this@applySystemBarPadding))
                ViewCompat.requestApplyInsets(this@applySystemBarPadding)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}

private fun applyPadding(view: View, baseLeft: Int, baseTop: Int, baseRight: Int, baseBottom: Int, compat: WindowInsetsCompat?) {
    // The root insets win; the dispatched ones are used only when root insets are null, and if
    // both are null every inset counts as 0.
    val live = ViewCompat.getRootWindowInsets(view) ?: compat
    // Ignoring visibility keeps the bar sizes even while bars are hidden, so the padding does not
    // jump as they show or hide.
    val insets = live?.getInsetsIgnoringVisibility(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
    )
    val framework = statusBarHeightPx(view)
    val cutout = cutoutTopPx(view)
    // With an inset top of 24, a status bar height of 24 and a cutout top of 32, the top is 32.
    val top = max(insets?.top ?: 0, max(framework, cutout))
    // The tag survives across passes, so only the first pass on each view writes a log event.
    if (view.getTag(R.id.system_bar_logged) != true) {
        view.setTag(R.id.system_bar_logged, true)
        RunLog.event(
            "System bars",
            "insetTop=${insets?.top ?: 0} insetBottom=${insets?.bottom ?: 0} usedTop=$top",
        )
    }
    // With a base top padding of 16 and a top of 32, the resulting top padding is 48.
    view.setPadding(
        baseLeft + (insets?.left ?: 0),
        baseTop + top,
        baseRight + (insets?.right ?: 0),
        baseBottom + (insets?.bottom ?: 0),
    )
}

// Same inset math, but applied as top and bottom margins instead of padding.
private fun applyVerticalMargins(view: View, compat: WindowInsetsCompat?) {
    val live = ViewCompat.getRootWindowInsets(view) ?: compat
    val insets = live?.getInsetsIgnoringVisibility(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
    )
    val framework = statusBarHeightPx(view)
    val cutout = cutoutTopPx(view)
    val top = max(insets?.top ?: 0, max(framework, cutout))
    val bottom = insets?.bottom ?: 0
    val lp = view.layoutParams
    // Views whose layout params carry no margins are left unchanged.
    if (lp !is ViewGroup.MarginLayoutParams) return
    // Setting layoutParams triggers a new layout, so the write is skipped when both margins
    // already match.
    if (lp.topMargin != top || lp.bottomMargin != bottom) {
        lp.topMargin = top
        lp.bottomMargin = bottom
        view.layoutParams = lp
    }
}

fun View.applySystemBarVerticalMargins() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, compat ->
        applyVerticalMargins(this, compat)
        compat
    }
    if (isAttachedToWindow) {
        applyVerticalMargins(this, ViewCompat.getRootWindowInsets(this))
        ViewCompat.requestApplyInsets(this)
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                removeOnAttachStateChangeListener(this)
                applyVerticalMargins(this@applySystemBarVerticalMargins, ViewCompat.getRootWindowInsets(this@applySystemBarVerticalMargins))
                ViewCompat.requestApplyInsets(this@applySystemBarVerticalMargins)
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}

// The framework status_bar_height, or 0 where the resource is absent.
private fun statusBarHeightPx(view: View): Int {
    // getIdentifier returns 0 when no such resource exists, which gives the 0 result.
    val id = view.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) view.resources.getDimensionPixelSize(id) else 0
}

private fun cutoutTopPx(view: View): Int {
    // Null root insets or no cutout both give 0.
    val cutout = view.rootWindowInsets?.displayCutout
    return cutout?.safeInsetTop ?: 0
}
