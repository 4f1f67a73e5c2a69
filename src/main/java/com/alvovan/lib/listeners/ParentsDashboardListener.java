package com.alvovan.lib.listeners;

import java.util.Map;

/**
 * Deep links of the parents' dashboard page. The defaults do nothing.
 */
public abstract class ParentsDashboardListener extends DeepLinkListener {

    public void onStart(Map<String, String> parameters) {
    }

    public void onSuccess(Map<String, String> parameters) {
    }

    public void onStore() {
    }
}
