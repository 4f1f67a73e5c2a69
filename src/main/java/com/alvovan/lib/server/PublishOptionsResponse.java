/*
 * Models the publish-options response. Data carries option lists (age groups, languages,
 * categories, price tiers, curricula, paths) built from id/title entries. The three lookup maps
 * sit beside it; this class only declares them.
 */
package com.alvovan.lib.server;

import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class PublishOptionsResponse {
    public String result;

    public Data data;

    public SparseArray<String> ageGroupById;

    public Map<String, String> descToTitle;

    public SparseArray<String> idToDescription;

    /**
     * A price tier's title is its price as text, for example 1.99f gives "1.99"; this throws if
     * price is null.
     */
    public static class PriceTier extends IDTitle {
        public Float price;

        @Override
        public String getTitle() {
            return price.toString();
        }
    }

    public static class Data {
        public List<IDTitle> age_groups;

        public List<IDTitle> coverTypes;

        public List<IDTitle> languages;

        public List<IDTitle> categories;

        public List<PriceTier> price_tiers;

        public List<Curriculum> curriculums;

        public List<IDStrTitle> paths;

        public String hash;

        public String map_key;
    }

    public static class IDTitle {
        public String description;
        public String title;
        public Integer id;
        public boolean selectable;

        /**
         * Maps the JSON key "default", which is a Java keyword and cannot be a field name.
         */
        @SerializedName("default")
        public boolean default_param;

        public String getTitle() {
            return title;
        }
    }

    public static class Curriculum extends IDTitle {
        public String url;
        public String locale;
        public String name;
        public String age_group;
        public String modelName;
        public Integer age_group_id;
        public Integer language_id;
    }

    /**
     * Same shape as IDTitle but with a string id; used for paths.
     */
    public static class IDStrTitle {
        public String id;
        public String title;
    }

}
