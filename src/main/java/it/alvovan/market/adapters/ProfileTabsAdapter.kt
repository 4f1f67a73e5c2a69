/*
 * Feeds a profile pager with four tabs for one user: creations, likes, following and followers.
 * Each tab is built from a server URL for that user. The fragment list is filled once in the
 * constructor, and getItem and getCount read from it. instantiateItem swaps list entries for the
 * instances the pager actually attaches, so the broadcast methods reach the fragments that are on
 * screen. Follow counts stored by setFollowTabsTitles are read by getPageTitle after the pager
 * refreshes.
 */
package it.alvovan.market.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.ViewGroup

import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.server.ServerApiManager
import com.alvovan.lib.utils.IEmptyLayout
import com.alvovan.lib.utils.IInternetConnection

import it.alvovan.market.R
import it.alvovan.market.fragments.FollowListFragment
import it.alvovan.market.fragments.FollowersListFragment
import it.alvovan.market.fragments.FollowingListFragment
import it.alvovan.market.fragments.ProfileActivitiesFragment
import it.alvovan.market.fragments.ProfileGameFragment
import it.alvovan.market.fragments.ProfileLikesFragment

import java.util.ArrayList

class ProfileTabsAdapter(fm: FragmentManager, userId: String) : UpdatableFragmentPagerAdapter(fm) {

    /**
     * list of the fragments
     */
    private val fragments = ArrayList<Fragment>()
    /**
     * A count of zero selects the title without a number rather than a formatted count.
     */
    private var followingCount: Int = 0
    private var followedCount: Int = 0

    init {
        createFragments(userId)
    }

    private fun createFragments(userId: String) {

        // The order of the four adds fixes tab positions 0 to 3, which getPageTitle maps to titles
        // by index.
        val activities: ProfileGameFragment = ProfileGameFragment.getInstance(ProfileActivitiesFragment(), ServerApiManager.getCreationsURL(userId))
        fragments.add(activities)

        val likes: ProfileGameFragment = ProfileGameFragment.getInstance(ProfileLikesFragment(), ServerApiManager.getLikesURL(userId))
        fragments.add(likes)

        val following: FollowListFragment = FollowListFragment.newInstance(FollowingListFragment(), ServerApiManager.getProfileApiFollowing(userId))
        fragments.add(following)

        val followers: FollowListFragment = FollowListFragment.newInstance(FollowersListFragment(), ServerApiManager.getProfileApiFollowers(userId))
        fragments.add(followers)
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val context: Context = AlvoVanApplication.getAppContext()
        return when (position) {
            // Positions follow the add order in createFragments, and any position past 3 gets a
            // null title.
            0 -> context.getString(R.string.category_activites)
            1 -> context.getString(R.string.category_likes)
            2 -> {
                // For example, a followingCount of 5 is formatted into the title, while 0 uses the
                // empty variant.
                if (followingCount != 0) {
                    context.getString(R.string.category_following, followingCount)
                } else {
                    context.getString(R.string.category_following_empty)
                }
            }

            3 -> {
                if (followedCount != 0) {
                    context.getString(R.string.category_followers, followedCount)
                } else {
                    context.getString(R.string.category_followers_empty)
                }
            }

            else -> null
        }
    }

    fun setEmptyTabPlaceholders(isMe: Boolean) {
        // Passes isMe only to fragments that implement IEmptyLayout, and the others are skipped.
        for (fragment in fragments) {
            if (fragment is IEmptyLayout) {
                (fragment as IEmptyLayout).setEmptyLayout(isMe)
            }
        }
    }

    fun setInternetConnected(isConnected: Boolean): Unit {
        // Sends the connection state only to fragments that implement IInternetConnection.
        for (fragment in fragments) {
            if (fragment is IInternetConnection) {
                (fragment as IInternetConnection).onConnectionChange(isConnected)
            }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The base adapter may return a different instance than the one held in the list. Storing
        // that instance keeps later broadcasts aimed at the fragment that is shown.
        val item: Any = super.instantiateItem(container, position)
        // Removing and then inserting at the same index keeps four entries in their original
        // order.
        fragments.removeAt(position)
        fragments.add(position, item as Fragment)
        return item
    }

    /**
     * The arguments are followed first and following second, the reverse of the field order used
     * in the titles.
     */
    fun setFollowTabsTitles(followedCount: Int, followingCount: Int) {
        this.followedCount = followedCount
        this.followingCount = followingCount
        // Asks the pager to refresh so the new counts show up in the tab titles.
        notifyDataSetChanged()
    }
}
