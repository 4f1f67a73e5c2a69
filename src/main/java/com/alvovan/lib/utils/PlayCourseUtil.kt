package com.alvovan.lib.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment

import com.alvovan.lib.activities.PlayCourseGameActivity
import com.alvovan.lib.activities.PlayGameActivity
import com.alvovan.lib.repository.model.Course
import com.alvovan.lib.repository.model.Game

/** The request code whose RESULT_OK carries the course status. */
private const val PLAY_COURSE_REQUEST_CODE = 1

/**
 * Opens the course player on the course's current unit (the given game, or the unit still to be
 * downloaded). A curriculum id marks the course as part of a learning plan.
 */
fun startPlayCourseActivity(activity: Activity, course: Course, game: Game?, curriculumId: String?) {
    activity.startActivityForResult(playCourseIntent(activity, course, game, curriculumId), PLAY_COURSE_REQUEST_CODE)
}

fun startPlayCourseActivity(fragment: Fragment, course: Course, game: Game?, curriculumId: String?) {
    val context = fragment.context ?: return
    fragment.startActivityForResult(playCourseIntent(context, course, game, curriculumId), PLAY_COURSE_REQUEST_CODE)
}

private fun playCourseIntent(context: Context, course: Course, game: Game?, curriculumId: String?): Intent {
    val storePk = game?.metaInfo?.storePk ?: course.currentUnitId
    return Intent(context, PlayCourseGameActivity::class.java).apply {
        putExtra(PlayGameActivity.GAME_PATH, game?.path)
        putExtra("game_store_pk", storePk)
        putExtra("GAME_ID", storePk)
        putExtra(PlayCourseGameActivity.COURSE_ID, course.courseId)
        putExtra(PlayCourseGameActivity.COURSE_MIN_SCORE, course.minScore)
        putExtra(PlayCourseGameActivity.COURSE_UNIT_TOTAL, course.courseSize)
        if (curriculumId != null) {
            putExtra(PlayCourseGameActivity.CURRICULUM_ID, curriculumId)
        }
    }
}
