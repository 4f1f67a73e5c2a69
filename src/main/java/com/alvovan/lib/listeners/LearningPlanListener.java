package com.alvovan.lib.listeners;

/**
 * Deep links of the learning plan page: preload a course, play a lesson, open the curriculum
 * selector.
 */
public abstract class LearningPlanListener extends DeepLinkListener {

    public abstract void onPreload(String courseId);

    public abstract void onLearningPlanPlayClicked(String gameId, String minScore, String courseId, String curriculumId);

    public abstract void onCurriculumSelectorClicked(String selector);
}
