package com.alvovan.lib.views.popovers.menu;

/**
 * The kind of popover menu that is shown; PopoverMenu keeps the one it was last shown with.
 */
public enum PopoverType {
    MENU
}
