/*
 * Callback that receives a map of named result values, or an error without details.
 */
package com.alvovan.lib.managers;

import java.util.Map;

interface ParameterListener {
    void onResult(Map<String, Object> parameters);
    void onError();
}
