/*
 * Runs a search in several steps over two WebViews. startSearch URL-encodes the keyword and loads
 * the server page into metacusView. When onMetacusOk is called, workNext walks the rows of the
 * mtcs table for the language in idx order and loads each row's URL into webView. onWebOk then
 * schedules the row's tt column to run there as script one second later. Results arrive through
 * addItem, followed by requestPrint or reportError; the result handler prints the gathered items
 * into metacusView and moves on to the next row. When no row is left, finishWork hides the loading
 * dialog and clears running.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GloseeCore
{
    /**
     * requestMetacus appends lang and the encoded keyword as query parameters.
     */
    private final String serverUrl = "http://search.example/metacus/m.php";

    private Activity activity = null;
    private SQLiteDatabase database = null;
    private WebView metacusView = null;
    private WebView webView = null;

    /**
     * Set by startSearch and cleared only by finishWork; while it is true, startSearch ignores new
     * searches.
     */
    private boolean running = false;
    private int lang = 0;
    private String rawKeyword = "";
    private String encodedKeyword = "";

    private boolean waitingMetacus = false;
    private boolean webLoading = false;
    private List<MetacusItem> items = null;
    private Handler webHandler = null;
    private Handler resultHandler = null;

    /**
     * Holds the idx of the row being processed; the result handler passes it to workNext so the
     * next query picks the following row.
     */
    int currentIndex;
    boolean currentMore;

    /**
     * Stamped on every item by addItem and passed to metacus_begin when printing.
     */
    String currentType;
    /**
     * Holds the row's tt column, which webHandler runs as the body of a script.
     */
    String currentTitle;

    /**
     * Metacus item data.
     */
    private class MetacusItem
    {
        public String type;
        public String word;
        public String title;
        public String meaning;
        public String example;

        public MetacusItem(String type, String word, String title, String meaning, String example)
        {
            this.type = type;
            this.word = word;
            this.title = title;
            this.meaning = meaning;
            this.example = example;
        }
    }

    /**
     * Constructor.
     *
     * @param activity Activity
     * @param database Database connection
     * @param metacusView WebView for Metacus parsing
     * @param webView Parent WebView
     */
    public GloseeCore(Activity activity, SQLiteDatabase database, WebView metacusView, WebView webView)
    {
        this.activity = activity;
        this.database = database;
        this.metacusView = metacusView;
        this.webView = webView;

        items = new ArrayList<MetacusItem>();

        // Parent WebView
        webHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                AppUtil.logMessage("GloseeCore::h_web start -");
                // The try/catch hands any error thrown by the title script to METACUS.mtcs_err in
                // the page.
                String js = "javascript:try{" + currentTitle + "}catch(t){METACUS.mtcs_err(t)}";
                webView.loadUrl(js);
            }
        };

        // Report handler
        resultHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Message 0 comes from requestPrint and prints the items; message 1 comes from
                // reportError and skips printing. Both then move on, so one failing row does not
                // end the search.
                if ( msg.what == 0 )
                    printItems();

                workNext(currentIndex);
            }
        };
    }

    /**
     * Find next Metacus.
     *
     * @param startIndex Start index
     */
    private void workNext(int startIndex)
    {
        AppUtil.logMessage("GloseeCore::workNext : " + String.valueOf(startIndex));

        // Cleared for each row so that items from the previous row are not printed again.
        if ( items.isEmpty() == false )
            items.clear();

        boolean found = false;

        try
        {
            // ORDER BY idx with LIMIT 1 returns the next row; for idx values 3, 7 and 9, start 0
            // gives 3, then 7, then 9, then nothing, which ends the run.
            String sql = "SELECT [idx],[url],[tt],[more],[type] FROM [mtcs] WHERE [lang]=" +
                String.valueOf(lang) + " AND [idx]>" + String.valueOf(startIndex) + " ORDER BY [idx] LIMIT 1";

            Cursor cursor = database.rawQuery(sql, null);
            if ( cursor.moveToNext() )
            {
                found = true;

                currentIndex = cursor.getInt(0);
                String url = cursor.getString(1);

                currentType = cursor.getString(4);
                currentTitle = cursor.getString(2);
                currentMore = cursor.getInt(3) == 1;

                AppUtil.logMessage("GloseeCore::work Target = " + String.format("%d, %s", currentIndex, url));

                // Query parent frame.
                webLoading = true;
                // For a URL ending "q=[KWD]&p=[PAGE]" and the keyword "run fast", this gives
                // "q=run+fast&p=".
                url = url.replace("[KWD]", encodedKeyword).replace("[PAGE]", "");

                AppUtil.logMessage(" -> " + url);
                webView.loadUrl(url);
            }

            cursor.close();
        }
        catch ( SQLiteException e )
        {
            AppUtil.logError("GloseeCore::work_next SQLiteException", e);
        }
        catch ( Exception e )
        {
            AppUtil.logError("GloseeCore::work_next Exception", e);
        }

        // An exception also leaves found false, so a database error ends the run through
        // finishWork.
        if ( !found )
            finishWork();
    }

    /**
     * Get Metacus HTML data.
     */
    private void requestMetacus()
    {
        waitingMetacus = true;

        String url = serverUrl + "?lang=" + String.valueOf(lang) + "&kwd=" + encodedKeyword;

        metacusView.loadUrl(url);
    }

    /**
     * Work finished.
     */
    private void finishWork()
    {
        AppUtil.logMessage("GloseeCore::workFinish");
        // Dismisses the dialog that onMetacusOk showed.
        stopLoading();
        running = false;
    }

    /**
     * Show loading progress.
     */
    private void showLoading()
    {
        LoadingDialog.showLoading(activity);
    }

    /**
     * Hide loading progress.
     */
    private void stopLoading()
    {
        LoadingDialog.dismissLoading();
    }

    /**
     * Print Metacus items.
     */
    private void printItems()
    {
        AppUtil.logMessage("GloseeCore::printItems - start");

        // When no items were collected, metacus_begin and metacus_finish are not called either.
        if ( items.isEmpty() )
        {
            AppUtil.logMessage(" -- empty = skip");
            return;
        }

        String js = String.format("javascript:metacus_begin('%s')", currentType);
        metacusView.loadUrl(js);

        for ( int i = 0; i < items.size(); i++ )
        {
            MetacusItem item = items.get(i);
            // The text fields pass through AppUtil.escapeJsString before they are placed inside
            // the single-quoted arguments.
            js = String.format("javascript:metacus_input('%s', '%s', '%s', '%s', '%s')",
                item.type,
                AppUtil.escapeJsString(item.title),
                AppUtil.escapeJsString(item.word),
                AppUtil.escapeJsString(item.meaning),
                AppUtil.escapeJsString(item.example));

            metacusView.loadUrl(js);
        }

        js = "javascript:metacus_finish();";
        metacusView.loadUrl(js);

        AppUtil.logMessage("GloseeCore::printItems - finish");
    }

    /**
     * Called when parse error happened.
     *
     * @param msg Additional message
     */
    public void reportError(String msg)
    {
        AppUtil.logMessage("GloseeCore::err : " + msg);
        resultHandler.sendEmptyMessage(1);
    }

    /**
     * Main search routine.
     *
     * @param kwd Keyword
     * @param lang Language code
     */
    public void startSearch(String kwd, int lang)
    {
        if ( isRunning() )
            return;

        try
        {
            this.lang = lang;
            rawKeyword = kwd;

            // If encoding fails, the catch below uses the raw keyword in the URLs instead.
            encodedKeyword = URLEncoder.encode(kwd, "UTF-8");
        }
        catch ( Exception e )
        {
            AppUtil.logError("GloseeCore::start Exception", e);
            encodedKeyword = kwd;
        }

        running = true;
        // Only the server page is requested here; the walk over the rows starts when onMetacusOk
        // is called.
        requestMetacus();
    }

    /**
     * Add metacus item.
     *
     * @param title Title
     * @param word Word
     * @param meaning Meaning text
     * @param example Example text
     */
    public void addItem(String title, String word, String meaning, String example)
    {
        items.add(new MetacusItem(currentType, word, title, meaning, example));
    }

    /**
     * Check if waiting metacus parse.
     *
     * @return true if waiting, false otherwise
     */
    public boolean isWaitingMetacus()
    {
        return waitingMetacus;
    }

    /**
     * Metacus page loaded and ready.
     */
    public void onMetacusOk()
    {
        AppUtil.logMessage("GloseeCore::metacusOK");
        waitingMetacus = false;
        showLoading();
        // Starting at 0 selects the row with the smallest idx above 0.
        workNext(0);
    }

    /**
     * Get running state.
     *
     * @return true if running
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Check if web page is loading.
     *
     * @return true if loading
     */
    public boolean isWebLoading()
    {
        return webLoading;
    }

    /**
     * Event for parent web page finished.
     */
    public void onWebOk()
    {
        AppUtil.logMessage("GloseeCore::webOK");
        webLoading = false;
        // Run the title script after a delay
        webHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Request print.
     */
    public void requestPrint()
    {
        resultHandler.sendEmptyMessage(0);
    }
}
