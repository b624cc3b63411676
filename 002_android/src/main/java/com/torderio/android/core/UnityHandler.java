/*
 * Static bridge methods, meant to be called from Unity, post each request to the UI thread of
 * UnityPlayer.currentActivity and forward it there to the TordeRioSDK singleton.
 */
package com.torderio.android.core;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityHandler
{
    private static UnityHandler defaultInstance;

    public UnityHandler()
    {

    }

    // Singleton.
    public static UnityHandler getInstance()
    {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (defaultInstance == null)
        {
            synchronized (UnityHandler.class)
            {
                if (defaultInstance == null)
                    defaultInstance = new UnityHandler();
            }
        }
        return defaultInstance;
    }


    public static void Init()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TordeRioSDK.getInstance().initialize(UnityPlayer.currentActivity, new String[] { "CHAT", "LEADERBOARD" });
            }
        });

        // This can log before initialize has run, because runOnUiThread only queues the work when
        // called off the UI thread.
        Log.d("Unity","Android Init completed");
    }

    public static void ShowLeaderBoard()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TordeRioSDK.getInstance().showLeaderBoard();
            }
        });
    }

    public static void MakePayment()
    {

    }

    /**
     * Score is final so the Runnable can capture it; it is always submitted under the fixed id
     * "1".
     */
    public static void SubmitScore(final int score)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TordeRioSDK.getInstance().submitScore("1", score);
            }
        });
    }
}
