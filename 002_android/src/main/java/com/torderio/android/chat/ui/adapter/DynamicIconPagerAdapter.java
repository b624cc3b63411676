/*
 * Gives a pager's page count and an icon URL for each page.
 */
package com.torderio.android.chat.ui.adapter;

public interface DynamicIconPagerAdapter {
    public String getIconUrl(int position);
    public int getCount();
}
