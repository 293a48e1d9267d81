package com.elvarex.corpusenglish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.net.URLEncoder;

/**
 * Media Stream player.
 */
public class Mp3StreamPlayer
{
    /** Repeat mode : off */
    public final short modeOff = 0;

    /** Repeat mode : repeat one connection */
    public final short modeOne = 1;

    /** Repeat mode : repeat all list */
    public final short modeAll = 2;

    /** See modeOff, modeOne, modeAll. */
    private short repeatMode = modeOff;

    /**
     * See {@link #prepareSource(boolean, short)}.<br>
     * See modeOff, modeOne, modeAll.
     */
    private short connectedMode = modeOff;

    /** Special connection mode for playOne */
    private final short playOne = 1;

    /** Special connection mode for playAll */
    private final short playAll = 2;

    /** Wrapped media player object */
    private MediaPlayer mediaPlayer = null;

    /** Buttons */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**Button for repeat looping. */
    private Button loopButton;

    /** Button for toggle  repeat mode. */
    private Button repeatModeButton;

    /**
     * Button for player repeat policy.
     */
    private Button repeatButton;

    /** Handler for post messages. */
    private Handler eventHandler;

    /** Context */
    private Context context;

    /** Handler for seek bar updates. */
    private final Handler uiHandler = new Handler();

    /** Seek bar for media player play time report */
    private SeekBar seekBar = null;

    /** key for playing */
    private String key = "";
    private String param1 = "";
    private String param2 = "";

    private boolean rawParams = false;

    /**
     * Duration used for seekbar.
     * */
    private int duration = 0;

    /** Using korean mode if true */
    public boolean koreanMode = false;

    /** Current connecting URL */
    private String currentUrl = "";

    /** Check if music was started with playing query */
    private boolean customQuery = false;

    /** Ready for playing */
    private boolean prepared = false;

    /** Close called */
    private boolean released = false;

    /**
     * Current mode for repeat option.
     */
    private boolean repeatOn = true;

    /** Current mode for loop */
    private boolean loopOption = false;

    /** loop count. */
    private int loopCount = 0;

    /** Flag for pending play request. */
    public boolean pendingPlay = false;

    /** Constructor. */
    public Mp3StreamPlayer(
            boolean rawParams,
            String key,
            Context context,
            ImageButton playButton,
            ImageButton pauseButton,
            ImageButton stopButton,
            Button loopButton,
            Button repeatModeButton,
            Button repeatButton,
            SeekBar seekBar,
            Handler eventHandler )
    {
        mediaPlayer = new MediaPlayer();

        this.key = key;
        this.context = context;

        this.playButton = playButton;
        this.pauseButton = pauseButton;
        this.stopButton = stopButton;
        this.loopButton = loopButton;
        this.repeatModeButton = repeatModeButton;
        this.repeatButton = repeatButton;
        this.seekBar = seekBar;
        this.eventHandler = eventHandler;
        this.rawParams = rawParams;

        playButton.setOnClickListener(playClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        stopButton.setOnClickListener(stopClickListener);

        if ( repeatButton != null )
        {
            repeatButton.setOnClickListener(repeatToggleListener);
            setButtonState(true, repeatButton);
        }

        if ( loopButton != null )
            loopButton.setOnClickListener(loopToggleListener);

        if ( repeatModeButton != null )
            repeatModeButton.setOnClickListener(repeatModeListener);

        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingListener);

        if ( this.seekBar != null )
        {
            this.seekBar.setMax(99);

            // Assign no-op listener;
            this.seekBar.setOnSeekBarChangeListener(seekBarListener);
        }

        setButtonsEnabled(true, false, false);
    }

    /**
     * Simplified method for sending message to eventHandler.
     *
     * @param what What
     * @param arg1 Argument 1
     * @param arg2 Argument 2
     */
    private void postMessage(int what, int arg1, int arg2)
    {
        this.postMessageWithData(what, arg1, arg2, null);
    }

    /**
     * Generates {@link Message} object and send it to eventHandler.
     *
     * @param what What
     * @param arg1 Argument 1
     * @param arg2 Argument 2
     * @param data Bundle data
     */
    private void postMessageWithData(int what, int arg1, int arg2, Bundle data)
    {
        Message msg = eventHandler.obtainMessage();
        msg.setData(data);
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        eventHandler.sendMessage(msg);
    }

    /**
     * Set repeat mode.
     *
     * @param mode Repeat mode
     */
    private void setRepeatMode(short mode)
    {
        String[] repeatMode = context.getResources().getStringArray(R.array.repeat_mode_k);
        AppUtil.showToastText(context, context.getString(R.string.repeat_mode) + " : " + repeatMode[mode]);
        this.repeatMode = mode;

        setButtonState(mode != modeOff, repeatModeButton);
    }

    /**
     * Play button listener.<br>
     * Resets loop count and plays.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            loopCount = 0;

            if ( prepareSource(true) )
                play();
        }
    };

    /**
     * Pause button listener.
     */
    private View.OnClickListener pauseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            pause();
        }
    };

    /**
     * Stop button listener.
     */
    private View.OnClickListener stopClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            stop();
        }
    };

    /**
     * Repeat mode toggle listener.
     */
    private View.OnClickListener repeatToggleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            repeatOn = !repeatOn;
            setButtonState(repeatOn, repeatButton);

            postMessage(1, (repeatOn ? 1 : 0), 0);
        }
    };

    /**
     * Set button state with given bool variable.<br>
     * Sets text color and background.
     *
     * @param on Change as on
     * @param btn Button to change
     */
    public static void setButtonState(boolean on, Button btn)
    {
        int color = 0;

        if ( on )
        {
            color = Color.BLACK;
            btn.setBackgroundResource(android.R.drawable.presence_online);
        }
        else
        {
            color = 0xFF222222;
            btn.setBackgroundResource(android.R.drawable.presence_invisible);
        }

        btn.setTextColor(color);
    }

    /**
     * Loop toggle listener.<br>
     * Repeat loop for several times.
     */
    private View.OnClickListener loopToggleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            loopOption = !loopOption;
            setButtonState(loopOption, loopButton);
        }
    };

    /**
     * Repeat mode setter listener.<br>
     * Show AlertDialog, and select repeat mode.
     */
    private View.OnClickListener repeatModeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String[] repeatMode = context.getResources().getStringArray(R.array.repeat_mode);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.repeat_mode);
            alert.setItems(repeatMode, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int index)
                {
                    setRepeatMode((short) index);
                }
            });

            alert.create().show();
        }
    };

    /**
     * OnCompletionListener for {@link #mediaPlayer}.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            AppUtil.logMessage("MP3Stream::onComplete");

            if ( customQuery )
            {
                stop();
                return;
            }

            if ( !rawParams && connectedMode == playAll )
            {
                if ( prepareSource(true, playOne) )
                    play();

                return;
            }

            AppUtil.logMessage("MP3Stream::onComplete - eng");

            boolean replay = false;
            boolean stop = false;

            if ( loopOption )
            {
                AppUtil.logMessage("media LOOP COUNT : " + String.valueOf(loopCount));

                if ( hasRepeatMode() )
                {
                    AppUtil.logMessage("media OPTION BOTH ON");
                    stop = isLoopLimitReached();
                    replay = !stop;

                    AppUtil.logMessage("media LOOP COUNT : " + String.valueOf(loopCount));
                }
                else if ( !isLoopLimitReached() )
                {
                    replay = true;
                }
                else
                {
                    replay = false;
                    stop = false;
                }
            }
            else if ( hasRepeatMode() )
            {
                stop = true;
            }

            if ( replay )
            {
                replay();
            }
            else if ( stop )
            {
                stop();
                postMessage(2, repeatMode, 0);
            }
            else
            {
                stop();
            }
        }
    };

    /**
     * Called when MediaPlayer is buffering the stream.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
            if ( seekBar != null )
                seekBar.setSecondaryProgress(percent);
        }
    };

    /**
     * Dummy seek bar listener.<br>
     * Does nothing.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Move seek bar progress as media player's status.
     */
    private void updateSeekBar()
    {
        if ( released )
            return;

        // Check null;
        if ( seekBar == null )
            return;

        int prog = (int) ((float) mediaPlayer.getCurrentPosition() / duration * 100);
        AppUtil.logMessage("updateSeekBar ; " + String.valueOf(prog));

        seekBar.setProgress(prog);

        if ( mediaPlayer.isPlaying() )
        {
            Runnable notification = new Runnable()
            {
                public void run()
                {
                    updateSeekBar();
                }
            };

            // run again after one second
            uiHandler.postDelayed(notification, 1000);
        }
    }

    /**
     * Release {@link #mediaPlayer} object.
     */
    public void release()
    {
        released = true;

        if ( mediaPlayer == null )
            return;

        try
        {
            if ( mediaPlayer.isPlaying() )
                mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }
        catch ( Exception e )
        {
            // Ignore errors on release
        }
    }

    /**
     * Set single parameter for player.
     *
     * @param param1 Param 1
     */
    public void setParam(String param1)
    {
        setParams(param1, "");
    }

    /**
     * Set Parameter for player and reset.
     *
     * @param param1 Param 1
     * @param param2 Param 2
     */
    public void setParams(String param1, String param2)
    {
        this.param1 = param1;
        this.param2 = param2;

        reset();

        connectedMode = modeOff;
        loopCount = 0;

        setButtonsEnabled(true, false, false);
    }

    /**
     * Set button enable/disable.
     *
     * @param play Play button
     * @param pause Pause button
     * @param stop Stop button
     */
    public void setButtonsEnabled(boolean play, boolean pause, boolean stop)
    {
        playButton.setEnabled(play);
        playButton.setColorFilter((play ? Color.BLUE : Color.GRAY));

        pauseButton.setEnabled(pause);
        pauseButton.setColorFilter((pause ? Color.BLUE : Color.GRAY));

        stopButton.setEnabled(stop);
        stopButton.setColorFilter((stop ? Color.RED : Color.GRAY));
    }

    /**
     * Prepare source (stream) for file to play. See prepareSource( , , ).
     *
     * @param lazy Lazy connect for already connected url
     * @return true if success, false otherwise
     */
    public boolean prepareSource(boolean lazy)
    {
        return prepareSource(lazy, modeOff, "");
    }

    /**
     * Prepare source (stream) for file to play. See prepareSource( , , ).
     *
     * @param lazy Lazy connect for already connected url
     * @param mode Connection mode
     * @return true if success, false otherwise
     */
    public boolean prepareSource(boolean lazy, short mode)
    {
        return prepareSource(lazy, mode, "");
    }

    /**
     * Prepare source (stream) for file to play.
     *
     * @param lazy Lazy connect for already connected url
     * @param mode Connection mode (when not rawParams)
     *             modeOff -> repeat mode depends on {@link #repeatOn}
     *             playOne -> no repeat
     *             playAll -> repeat
     * @param query Query parameters. if not empty, send this query to server
     * @return true if success, false otherwise
     */
    public boolean prepareSource(boolean lazy, short mode, String query)
    {
        if ( mediaPlayer == null )
            return false;

        String url = "";

        if ( !query.equals("") )
        {
            url = "key=" + key + "&" + query;
            customQuery = true;
        }
        else
        {
            if ( rawParams == true )
            {
                url = "key=" + key +
                    "&param1=" + param1 +
                    "&param2=" + param2;
            }
            else
            {
                boolean repeat = false;

                if ( mode == modeOff )
                    repeat = repeatOn;
                else if ( mode == playAll )
                    repeat = true;

                url = "key=" + key + "&" + String.format("param1=%d", (repeat ? 1 : 0)) + "&param2=" + param1;
            }

            // Korean audio option
            if ( koreanMode && repeatOn )
                url = url + "&kor=1";

            customQuery = false;
        }

        try
        {
            url = url.replace("&", "\n");
            url = AesCrypto.encrypt(url);
            url = "?get=1&src=" + URLEncoder.encode(url, "UTF-8");
        }
        catch ( Exception e )
        {
            AppUtil.logMessage("MP3Stream AES error ; " + e.getMessage());
        }

        AppUtil.logMessage("MP3Stream connect ; " + url);

        if ( lazy && currentUrl.equals(url) )
        {
            AppUtil.logMessage(" - already using");
            return true;
        }

        try
        {
            mediaPlayer.reset();
            mediaPlayer.setDataSource("http://media.example/mobile/corpusj/get.php" + url);
            mediaPlayer.prepare();
        }
        catch ( Exception e )
        {
            AppUtil.logMessage("MP3Stream connect error ; " + e.getMessage());
            AppUtil.logMessage("url ; http://media.example/mobile/corpusj/get.php" + url);

            return false;
        }

        AppUtil.logMessage(" - new connect OK.");

        prepared = true;
        currentUrl = url;

        if ( !rawParams )
        {
            if ( mode == modeOff )
                mode = (short) (repeatOn ? playAll : playOne);

            // Save currently connected mode (playOne/playAll)
            connectedMode = mode;
        }
        else
        {
            // Duration is used by the seek bar
            duration = mediaPlayer.getDuration();
            AppUtil.logMessage(" - duration ; " + String.valueOf(duration));
        }

        return true;
    }

    /**
     * Disables all buttons.
     */
    public void disableButtons()
    {
        setButtonsEnabled(false, false, false);
    }

    /**
     * Play query under current key and configurtation.
     *
     * @param query Query parameters
     */
    public void playQuery(String query)
    {
        if ( prepareSource(true, modeOff, query) )
            play();
    }

    /**
     * Checks playing state.
     *
     * @return true if playing, false otherwise
     */
    public boolean isPlaying()
    {
        return (mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
    }

    /**
     * Check for loop limit.
     *
     * @return true if limit is touched, false otherwise
     */
    public boolean isLoopLimitReached()
    {
        loopCount++;
        return loopCount >= 3;
    }

    /**
     * Play connected stream.
     */
    public void play()
    {
        mediaPlayer.setVolume(10.0f, 10.0f);

        mediaPlayer.start();
        updateSeekBar();

        paused = false;
        setButtonsEnabled(false, true, true);
    }

    /**
     * Stop (pause and rewind) current playing stream.
     */
    public void stop()
    {
        if ( prepared == false )
            return;

        try
        {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        catch ( Exception e )
        {
        }

        paused = false;
        setButtonsEnabled(true, false, false);
    }

    private boolean paused = false;

    /**
     * Pause current playing stream.
     */
    public void pause()
    {
        if ( prepared == false )
            return;

        mediaPlayer.pause();

        paused = true;
        setButtonsEnabled(true, false, true);
    }

    /**
     * Stop current playing stream and play it.
     */
    public void replay()
    {
        try
        {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        catch ( Exception e )
        {
        }

        play();
    }

    /**
     * Reset MP3Stream data.
     */
    public void reset()
    {
        if ( mediaPlayer != null && currentUrl.equals("") == false )
        {
            // Clear current stream information
            currentUrl = "";
            prepared = false;

            mediaPlayer.reset();
        }
    }

    /**
     * Consume pending flag.
     *
     * @return true if pending, false otherwise
     */
    public boolean consumePending()
    {
        boolean b = (hasRepeatMode() && pendingPlay);
        pendingPlay = false;

        return b;
    }

    /**
     * Check if has repeat mode.
     *
     * @return true if repeat on
     */
    private boolean hasRepeatMode()
    {
        return repeatMode != modeOff;
    }
}
