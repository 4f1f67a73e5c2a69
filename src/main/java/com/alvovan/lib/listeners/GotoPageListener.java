/*
 * Callback that receives the index of a page to go to.
 */
package com.alvovan.lib.listeners;

public interface GotoPageListener {
    void onGotoPage(int pageIndex);
}
