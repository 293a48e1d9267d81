package com.elvarex.corpusenglish;

import android.content.Context;

public class LanguageCache
{
    private String selectedLang = null;

    /** Text caches for each languages. */
    private String[] langTexts = null;

    /** Context for string table loading. */
    private Context context;

    /**
     * Constructor.
     *
     * @param context Context for string table loading.
     */
    public LanguageCache(Context context)
    {
        this.context = context;

        // Create empty text cache;
        String[] ids = this.context.getResources().getStringArray(R.array.lang_code);
        langTexts = new String[ids.length];
        clearTexts();
    }

    /**
     * Initialize (clear) text caches.
     */
    private void clearTexts()
    {
        for ( int i = 0; i < langTexts.length; i++ )
            langTexts[i] = null;
    }

    /**
     * Get selected language code from cache.
     *
     * @return Selected language code
     */
    public String getSelectedLang()
    {
        return selectedLang;
    }

    /**
     * Get language string from cache.
     *
     * @param cap Language index
     * @return Language dependent string
     */
    public String getText(int cap)
    {
        return langTexts[cap];
    }

    /**
     * Put language string into cache.
     *
     * @param str String to put
     * @param cap Language index
     */
    public void setText(String str, int cap)
    {
        langTexts[cap] = new String(str);
    }

    /**
     * Determine whether selected language is given param.
     *
     * @param lang Language code
     * @return true if same, false otherwise
     */
    public boolean isSelectedLang(String lang)
    {
        if ( selectedLang == null )
            return lang.trim().equals("");

        return selectedLang.trim().equalsIgnoreCase(lang.trim());
    }

    /**
     * Set selected language and initialize text caches.
     *
     * @param lang Language code
     */
    public void setSelectedLang(String lang)
    {
        if ( lang == null )
            selectedLang = null;
        else if ( selectedLang == null || !selectedLang.equalsIgnoreCase(lang) )
            selectedLang = new String(lang);
        else
            return;

        clearTexts();
    }

    /**
     * Determine if language caches have text.
     *
     * @param cap Language index
     * @return true if exists, false otherwise
     */
    public boolean hasText(int cap)
    {
        return langTexts[cap] != null;
    }
}
