package com.alvovan.lib.enums;

/**
 * The guides that UiManager.showGuide opens.
 */
public enum GuideType {
    TYPE_WELCOME, TYPE_ARTIST
}
