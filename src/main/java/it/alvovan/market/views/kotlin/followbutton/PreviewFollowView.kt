/*
 * Renders follow status on a TextView. It shows the following or follow string, each in its own
 * color, or hides the view.
 */
package it.alvovan.market.views.kotlin.followbutton

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.alvovan.lib.application.AlvoVanApplication
import it.alvovan.market.R

class PreviewFollowView(private val mView: TextView) {

    fun showUnfollow() {
        mView.visibility = View.VISIBLE
        mView.text = AlvoVanApplication.getAppContext().getString(R.string.following)
        mView.setTextColor(Color.rgb(156, 167, 180))
    }

    fun showFollow() {
        mView.visibility = View.VISIBLE
        mView.text = AlvoVanApplication.getAppContext().getString(R.string.follow)
        mView.setTextColor(Color.rgb(71, 225, 155))
    }

    fun hide() {
        // INVISIBLE keeps the view's layout space, so surrounding views don't shift when it hides.
        mView.visibility = View.INVISIBLE
    }
}
