/*
 * Loads a game's saved progress off the main thread and shows it on a bar. The background step
 * reads the progress row for the store key and reduces it to a sum and a count. The UI step then
 * hides the bar or sets it to the sum divided by the count.
 */
package it.alvovan.market.views

import android.util.Pair
import android.view.View
import android.widget.ProgressBar

import com.alvovan.lib.artist.utils.AsyncTask
import com.alvovan.lib.player.ProgressDatabase
import com.alvovan.lib.player.ProgressEntity

import java8.util.stream.IntStreams

/**
 * Bind view to reflect [ProgressEntity] value
 */
class ThumbnailProgressBar(private val progressBar: ProgressBar) {

    fun showProgress(storePk: Long) {
        object : AsyncTask<Void, Void, Pair<Int, Int>>() {
            override fun doInBackground(vararg voids: Void): Pair<Int, Int> {
                ProgressDatabase.getInstance().progressDao().get(storePk.toString())?.let {
                    val progress: IntArray = it.progress
                    return Pair(IntStreams.of(*progress).sum(), progress.size)
                }

                // With no row, the zero sum hides the bar and the count of 1 avoids dividing by
                // zero.
                return Pair(0, 1)
            }

            override fun onPostExecute(pair: Pair<Int, Int>) {
                super.onPostExecute(pair)
                if (pair.first == 0) {
                    progressBar.visibility = View.INVISIBLE
                } else {
                    // This is integer division: progress values [100, 50] give 150 / 2 = 75.
                    progressBar.progress = pair.first / pair.second
                    progressBar.visibility = View.VISIBLE
                }
            }
        }.execute()
    }
}
