/*
 * Sends follow and unfollow requests for a user key through the shared RequestsManager instance.
 * Each request is given a listener for the server's reply.
 */
package it.alvovan.market.views.kotlin.followbutton

import com.alvovan.lib.managers.RequestsManager
import com.alvovan.lib.server.common.ServerError
import com.alvovan.lib.server.listeners.RequestListener

class PreviewFollowModel {

    fun followUser(userPk: String) {
        RequestsManager.getInstance().followRequest(requestListener, userPk)
    }

    fun unfollowUser(userPk: String) {
        RequestsManager.getInstance().unFollowRequest(requestListener, userPk)
    }

    /**
     * The getter builds a new listener object on every read. Both of its callbacks have empty
     * bodies.
     */
    private val requestListener: RequestListener<Any>
        get() = object : RequestListener<Any> {
            override fun onError(serverError: ServerError) {
            }

            override fun onRequestSucceed(obj: Any) {
            }
        }
}
