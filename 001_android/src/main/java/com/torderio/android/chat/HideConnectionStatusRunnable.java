/*
 * Sets the fragment's connection status bar to GONE when run, so the code that schedules it
 * decides when a shown connection state disappears.
 */
package com.torderio.android.chat;

import android.view.View;

/**
 * Runnable that hides the connection status bar.
 */
final class HideConnectionStatusRunnable implements Runnable {
    final ConversationFragment conversation;

    HideConnectionStatusRunnable(ConversationFragment conversation) {
        this.conversation = conversation;
    }

    @Override
    public final void run() {
        // Does nothing when the status bar is null, the same guard the receiver uses.
        if (conversation.statusBar != null)
            conversation.statusBar.setVisibility(View.GONE);
    }
}
