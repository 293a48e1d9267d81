/*
 * Stops audio playback when the phone starts ringing. Each constructor sends one player and a null
 * for the other into bind, which registers a call-state listener with the telephony service.
 * Calling unbind on the same instance unregisters it. The listener reacts only to the ringing
 * state: it stops the MP3 player if that player is playing, and it stops the web player whenever
 * one was given.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateWatcher
{
    private Activity activity = null;
    private Mp3StreamPlayer player = null;
    private MediaStreamController webPlayer = null;
    private CallStateListener listener = null;

    /**
     * Constructor for {@link Mp3StreamPlayer}.
     *
     * @param activity Activity
     * @param player Player object
     */
    public CallStateWatcher(Activity activity, Mp3StreamPlayer player)
    {
        bind(activity, player, null);
    }

    /**
     * Constructor for {@link MediaStreamController}.
     *
     * @param activity Activity
     * @param webPlayer Web player to stop
     */
    public CallStateWatcher(Activity activity, MediaStreamController webPlayer)
    {
        bind(activity, null, webPlayer);
    }

    /**
     * The constructors pass exactly one of player and webPlayer as non-null, and the listener
     * checks both for null.
     */
    private void bind(Activity activity, Mp3StreamPlayer player, MediaStreamController webPlayer)
    {
        this.activity = activity;
        this.player = player;
        this.webPlayer = webPlayer;

        // The listener instance is kept in a field because unbind must pass this same object with
        // LISTEN_NONE to unregister it.
        listener = new CallStateListener();

        TelephonyManager manager = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Unbind listener.
     */
    public void unbind()
    {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Call state listener.<br>
     * Stops playback when the phone rings.
     */
    private class CallStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch ( state )
            {
            // Only ringing is handled, so answering or ending a call never restarts playback.
            case TelephonyManager.CALL_STATE_RINGING:
                if ( player != null && player.isPlaying() )
                    player.stop();

                if ( webPlayer != null )
                    webPlayer.stop();

                break;
            }
        }
    }
}
