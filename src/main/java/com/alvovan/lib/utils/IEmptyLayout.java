/*
 * Single-method callback passing one boolean flag, isHide, to whatever implements it.
 */
package com.alvovan.lib.utils;

public interface IEmptyLayout {

    public void setEmptyLayout(boolean isHide);
}
