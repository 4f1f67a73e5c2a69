/*
 * Defines the three kinds of popover entry: plain, checkbox and header.
 */
package com.alvovan.lib.views.popovers.menu;

public enum MenuType {
	PLAIN_MENU_ITEM, CHECKBOX_MENU_ITEM, HEADER_MENU_ITEM
}
