/*
 * Response whose "data" JSON array Gson maps into a list of Category, returned both by getData as
 * Object and by getCategories typed.
 */
package com.alvovan.lib.server.responses;

import com.google.gson.annotations.SerializedName;
import com.alvovan.lib.server.entities.Category;

import java.util.ArrayList;

public class CategoriesResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<Category> mCategories;

    @Override
    public Object getData() {
        return mCategories;
    }

    public ArrayList<Category> getCategories() {
        return mCategories;
    }

    @Override
    public String toString() {
        // Joins the categories with ", " inside brackets after the parent's text. A null or empty
        // list gives "mCategories=[]}", and two categories A and B give "mCategories=[A, B]}".
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(" CategoriesResponse{");
        builder.append("mCategories=[");
        if (mCategories != null && !mCategories.isEmpty()) {
            for (int i = 0; i < mCategories.size(); i++) {
                builder.append(mCategories.get(i));
                if (i != mCategories.size() - 1) {
                    builder.append(", ");
                }
            }
        }
        builder.append("]}");
        return builder.toString();
    }
}
