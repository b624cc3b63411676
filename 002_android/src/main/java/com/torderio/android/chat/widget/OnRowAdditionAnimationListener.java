/*
 * Declares callbacks for the start and end of a row-addition animation.
 */
package com.torderio.android.chat.widget;

public interface OnRowAdditionAnimationListener {

    public void onRowAdditionAnimationStart();
    public void onRowAdditionAnimationEnd();

}
