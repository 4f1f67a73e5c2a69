/*
 * Defines the event types the library records, each built from a string resource id and filling
 * the inherited params map in its init blocks, with keys looked up through
 * AlvoVanApplication.getStr. Timed events form a chain: TimedEvent stamps its start time on
 * construction and adds a duration in finish(); Player adds author, product name and pro flag;
 * PlayerGame adds the product id; PlayerGameEnded and its course and LP subclasses add more keys.
 * Superclass init blocks run first, so base keys are always in place before a subclass adds its
 * own.
 */
package com.alvovan.lib.managers

import com.alvovan.lib.R
import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.enums.DeepLinkOrigin
import com.alvovan.lib.enums.DownloadEndReason
import com.alvovan.lib.enums.GameEndReason
import com.alvovan.lib.enums.RegistrationType
import com.alvovan.lib.enums.SubscriptionType
import com.alvovan.lib.enums.ThumbSource
import com.alvovan.lib.utils.fDiv

/**
 * Events only groups the event classes; they are nested rather than inner, so they are created as
 * Events.Logout() without an Events instance.
 */
class Events {
    //region General
    class OnDestroy: Event(R.string.event_on_destroy)
    class Logout: Event(R.string.event_logout)
    /**
     * Identify and Alias write the user pk under the same key and differ only in their event id.
     */
    class Identify(userPk: String): Event(R.string.event_identify) {
        init { params[AlvoVanApplication.getStr(R.string.id_user_pk)] = userPk }
    }
    class Alias(userPk: String): Event(R.string.event_alias) {
        init { params[AlvoVanApplication.getStr(R.string.id_user_pk)] = userPk }
    }
    //endregion

    //region General - registration and subscription
    class OnBoardingWelcomeScreenPresented: Event(R.string.event_onboarding_welcome_screen_presented)
    class OnBoardingUserTypePresented: Event(R.string.event_onboarding_usertype_presented)
    class OnBoardingAgeLanguagePresented: Event(R.string.event_onboarding_age_language_presented)
    class OnBoardingJoinPresented: Event(R.string.event_onboarding_join_presented)
    class OnBoardingCompleteRegistration: Event(R.string.event_onboarding_complete_registration_presented)
    /**
     * The enum is stored as the text from RegistrationType.getLabel, not as the enum value itself.
     */
    class RegistrationDone(type: RegistrationType): Event(R.string.event_registration_done) {
        init {
            params[AlvoVanApplication.getStr(R.string.prop_type)] = RegistrationType.getLabel(type)
        }
    }
    class OfferPresented: Event(R.string.event_offer_presented)
    class SubscriptionStatus(type: SubscriptionType): Event(R.string.event_subscription_status) {
        init {
            params[AlvoVanApplication.getStr(R.string.prop_subscribe_type)] = SubscriptionType.getLabel(type)
        }
    }
    //endregion

    //region General - Game products and their types (courses, games)
    class GameThumbTapped(
        productId: String,
        productName: String,
        source: ThumbSource,
        isCourse: Boolean
    ): Event(R.string.event_game_thumb_tapped) {
        /**
         * Product id and name are stored as given, the source as its ThumbSource label and
         * isCourse as a Boolean.
         */
        init {
            params[AlvoVanApplication.getStr(R.string.prop_product_id)] = productId
            params[AlvoVanApplication.getStr(R.string.prop_product_name)] = productName
            params[AlvoVanApplication.getStr(R.string.prop_source)] = ThumbSource.getLabel(source)
            params[AlvoVanApplication.getStr(R.string.prop_is_course)] = isCourse
        }
    }
    //endregion

    //region General - Player player
    open class TimedEvent(eventId: Int): Event(eventId) {
        /**
         * The clock starts when the object is built, so a timed event must be created at the
         * moment the measured activity begins.
         */
        private var startTime = System.currentTimeMillis()
        private var endTime = 0L

        /**
         * The method returns the same object, so a caller can finish the event and pass it on in
         * one expression.
         */
        fun finish(): Event {
            endTime = System.currentTimeMillis()
            // The duration is reported in seconds with the fraction kept: 2999 ms gives 2.999.
            // Each call to finish() recomputes the duration from the same start time and
            // overwrites the previous value.
            params[AlvoVanApplication.getStr(R.string.prop_duration)] = (endTime - startTime) / 1000.0
            return this
        }
    }
    open class Player(
        eventId: Int,
        authorUsername: String?,
        productName: String?,
        isPro: Boolean
    ): TimedEvent(eventId) {
        /**
         * Null author or product names are stored as empty strings, so these keys are present on
         * every Player event.
         */
        init {
            params[AlvoVanApplication.getStr(R.string.prop_author_username)] = authorUsername ?: ""
            params[AlvoVanApplication.getStr(R.string.prop_product_name)] = productName ?: ""
            params[AlvoVanApplication.getStr(R.string.prop_is_pro)] = isPro
        }
    }
    //endregion


    //region General - Player player - Downloads
    class PlayerDownloadStarted(
        authorUsername: String?,
        productName: String?,
        isPro: Boolean
    ): Player(R.string.event_player_download_started, authorUsername, productName, isPro)
    class PlayerDownloadEnded(
        authorUsername: String?,
        productName: String?,
        isPro: Boolean
    ): Player(R.string.event_player_download_ended, authorUsername, productName, isPro) {
        /**
         * The reason is written before the duration; calling the inherited finish() with no
         * argument leaves the reason key unset.
         */
        fun finish(reason: DownloadEndReason): Event {
            params[AlvoVanApplication.getStr(R.string.prop_reason)] = DownloadEndReason.getLabel(reason)
            return super.finish()
        }
    }
    //endregion


    //region General - Player player - Games
    open class PlayerGame(
        eventId: Int,
        authorUsername: String?,
        productName: String?,
        isPro: Boolean,
        productId: String?
    ): Player(eventId, authorUsername, productName, isPro) {
        init {
            params[AlvoVanApplication.getStr(R.string.prop_product_id)] = productId ?: ""
        }
    }
    /**
     * Here productId is non-null, although PlayerGame accepts null and would store it as an empty
     * string.
     */
    class PlayerGameStarted(
        authorUsername: String?,
        productName: String?,
        isPro: Boolean,
        productId: String
    ): PlayerGame(R.string.event_player_game_started, authorUsername, productName, isPro, productId)
    /**
     * The constructor takes isPro before productName, unlike Player and PlayerGame, so positional
     * arguments must follow this order.
     */
    open class PlayerGameEnded(
        authorUsername: String?,
        isPro: Boolean,
        productName: String?,
        productId: String?,
        private val numOfPages: Int,
        playForever: Boolean
    ): PlayerGame(R.string.event_player_game_ended, authorUsername, productName, isPro, productId) {
        /**
         * Starts false and becomes true only through setEndReason, so callers can check with
         * endReasonSet() whether a reason was recorded before the event is used.
         */
        private var endReasonSet = false

        init {
            params[AlvoVanApplication.getStr(R.string.prop_num_of_pages)] = numOfPages
            params[AlvoVanApplication.getStr(R.string.prop_play_forever)] = playForever
        }

        fun endReasonSet() = endReasonSet

        fun setSlidesFinished(slidesFinished: Int) {
            params[AlvoVanApplication.getStr(R.string.prop_slides_finished)] = slidesFinished
            // The slide count times 100 is passed to fDiv with numOfPages, giving a percentage;
            // for example, 3 slides finished out of 12 pages passes 300 and 12.
            params[AlvoVanApplication.getStr(R.string.prop_game_percent)] = (slidesFinished * 100).fDiv(numOfPages)
        }

        fun setEndReason(endReason: GameEndReason) {
            endReasonSet = true
            params[AlvoVanApplication.getStr(R.string.prop_end_reason)] = GameEndReason.getLabel(endReason)
            // The completed flag is true only for GameEndReason.Completed and false for any other
            // reason.
            params[AlvoVanApplication.getStr(R.string.prop_play_completed)] = (endReason == GameEndReason.Completed)
        }

        fun setTotalScore(totalScore: Int) {
            params[AlvoVanApplication.getStr(R.string.prop_total_score)] = totalScore
        }
    }
    open class CoursePlayerGameEnded(
        authorUsername: String?,
        isPro: Boolean,
        productName: String?,
        productId: String?,
        numOfPages: Int,
        playForever: Boolean,
        courseId: String,
        courseName: String?
    ): PlayerGameEnded(authorUsername, isPro, productName, productId, numOfPages, playForever) {
        /**
         * courseId must be non-null, while a null course name is stored as an empty string.
         */
        init {
            params[AlvoVanApplication.getStr(R.string.prop_course_id)] = courseId
            params[AlvoVanApplication.getStr(R.string.prop_course_name)] = courseName ?: ""
        }
    }
    open class LPPlayerGameEnded(
        authorUsername: String?,
        isPro: Boolean,
        productName: String?,
        productId: String?,
        numOfPages: Int,
        playForever: Boolean,
        courseId: String,
        courseName: String?,
        lpName: String?,
        lastAlbumPlayedName: String?
    ): CoursePlayerGameEnded(authorUsername, isPro, productName, productId, numOfPages, playForever, courseId, courseName) {
        /**
         * These keys are added on top of all course and game keys, since the CoursePlayerGameEnded
         * init block runs first.
         */
        init {
            params[AlvoVanApplication.getStr(R.string.prop_lp_name)] = lpName ?: ""
            params[AlvoVanApplication.getStr(R.string.prop_last_album_played_name)] = lastAlbumPlayedName ?: ""
        }
    }
    //endregion


    //region General - Player player - Misc
    class DeepLinkWasUsed(type: DeepLinkOrigin, url: String): Event(R.string.event_deeplink_was_used) {
        init {
            // The origin is stored as its DeepLinkOrigin label and the URL exactly as passed.
            params[AlvoVanApplication.getStr(R.string.prop_origin)] = DeepLinkOrigin.getLabel(type)
            params[AlvoVanApplication.getStr(R.string.prop_deep_link_url)] = url
        }
    }
    //endregion
}
