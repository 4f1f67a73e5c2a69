/*
 * Looks up an age group title in the cached publish options. It returns an empty string when
 * nothing can be parsed, the title when the id matches, and otherwise the id as text, so an
 * unlisted 7 gives "7".
 */
package com.alvovan.lib.utils;

import com.alvovan.lib.server.PublishOptionsResponse;

public class PublishOptionsParser {

    public static String getAgeIfExist(int ageGroupId) {
        PublishOptionsResponse publishOptions = PublishOptionsManager.getPublishOptions();
        if (publishOptions == null || publishOptions.data == null) {
            return "";
        } else {
            for (PublishOptionsResponse.IDTitle ageGroup : publishOptions.data.age_groups) {
                if (ageGroup.id == ageGroupId) {
                    return ageGroup.getTitle();
                }
            }
        }
        return String.valueOf(ageGroupId);
    }

}
