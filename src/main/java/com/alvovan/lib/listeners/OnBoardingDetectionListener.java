package com.alvovan.lib.listeners;

/**
 * Answer of the onboarding status check: the user must go through onboarding, or has done so.
 */
public interface OnBoardingDetectionListener {

    void OnRequireOnBoarding();

    void OnBoardingCompletedAlready();
}
