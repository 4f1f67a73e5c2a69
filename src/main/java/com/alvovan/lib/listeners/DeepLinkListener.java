package com.alvovan.lib.listeners;

/**
 * Receives the deep links that DeepLinksManager hands on. Every method does nothing by default, so
 * a listener overrides only the links it handles.
 */
public abstract class DeepLinkListener {

    public void onAssigned() {
    }

    public void onGameContent(String id) {
    }

    public void onShareCourse(String id) {
    }

    public void onMarketSearch(String url) {
    }

    public void onNews(String url) {
    }

    public void onProfileClicked(String userId) {
    }

    public void onGameInDownloadProgress(String storePk) {
    }

    public void onPlayGameClicked(String path) {
    }

    public void onCourseClicked(String courseId) {
    }

    public void onCoursePlayClicked(String courseId, String unitId, String lessonId) {
    }
}
