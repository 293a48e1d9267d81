/*
 * Lists entries from the local SQLite table listen_read for a fixed part and a category chosen by
 * two tabs. Each row's key and Korean and English text go into a list of maps. A two-line or
 * one-line adapter binds these maps to the ListView. Tapping a row opens EngItemView with the full
 * list and the tapped position, so that screen can page through the same entries.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class EngLnR extends Activity {
    private Activity activity = this;
    private SQLiteDatabase database = null;
    private final String tableName = "listen_read";

    /**
     * Indexed by selectedTab: index 0 is tab1 and index 1 is tab2. selectTab maps them to
     * categories 1 and 2.
     */
    int[] tabIds = new int[] { R.id.tab1, R.id.tab2 };
    int selectedTab = 0;

    /**
     * Never reassigned here. With part at 7, isListMode is false for every category.
     */
    private int part = 7;
    private int category = 0;
    private ArrayList<HashMap<String, String>> items = null;
    private Button[] tabButtons = null;
    private ListView listView = null;

    private void bindListView() {
        listView = (ListView)findViewById(R.id.listItem);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is one of the maps built in loadList, so it has "key", "kor" and "eng".
                HashMap<String, String> selectedItem = (HashMap<String, String>)listView.getItemAtPosition(position);

                Intent intent = new Intent(activity, EngItemView.class);
                intent.putExtra("title",    "Listening & Reading");
                intent.putExtra("ukey",    "lr");
                intent.putExtra("key",    selectedItem.get("key"));
                // The same list and position are passed on, so EngItemView can use this order for
                // prev/next. With isListMode true, the media panel is hidden there.
                intent.putExtra("pos",    position);
                if (isListMode()) intent.putExtra("mediaHide", true);
                intent.putExtra("list", items);
                startActivity(intent);
            }
        });
    }

    private void selectTab(int index) {
        // Selecting the tab that is already active does nothing, so the list is not reloaded.
        if (index == selectedTab) return;

        Button prevTab = (Button)findViewById(tabIds[selectedTab]);
        Button currentTab = (Button)findViewById(tabIds[index]);

        // 버튼 변경
        currentTab.setBackgroundResource(R.drawable.menutab_on);
        prevTab.setBackgroundResource(R.drawable.menutab_off);

        // 목록 변경
        selectedTab = index;
        // The tab index is zero-based but the category is one-based: tab 0 gives category 1 and
        // tab 1 gives category 2.
        loadList(part, index + 1);
    }

    private void loadList(int part, int cate) {
        // Set before the query so that isListMode, called below, sees the new category.
        category = cate;

        try {
            // The old list is replaced before the query. If the query throws, items holds only the
            // rows read so far, while the view keeps its previous adapter.
            items = new ArrayList<HashMap<String,String>>();
            Cursor cursor = database.rawQuery(
                    "SELECT key,kor,eng FROM " + tableName + " "
                    + "WHERE " + String.format("part=%d AND cate=%d", part, cate)
                            + " ORDER BY idx"
                    , null);
            while (cursor.moveToNext()) {
                HashMap<String, String> current = new HashMap<String, String>();
                current.put("key",    cursor.getString(0));
                current.put("kor",    cursor.getString(1));
                current.put("eng",    cursor.getString(2));
                items.add(current);
            }
            cursor.close();

            SimpleAdapter adapter = null;
            // The normal mode shows both "kor" and "eng". List mode shows only "kor".
            if (!isListMode()) adapter = new SimpleAdapter(
                    activity,
                    items,
                    R.layout.listview_2_white,
                    new String[] { "kor", "eng" },
                    new int[] { android.R.id.text1, android.R.id.text2 }
            );
            else adapter = new SimpleAdapter(
                activity,
                items,
                R.layout.listview_1_white2,
                new String[] { "kor" },
                new int[] { android.R.id.text1 }
            );
            listView.setAdapter(adapter);

            System.gc();
        } catch (Exception e) {
            AppUtil.logMessage("loadList ERROR");
        }
    }

    private boolean isListMode() {
        return (part != 7) && (category == 2);
    }

    public void mOnClick(View v) {
        if (AppUtil.handleMenuClick(activity, v)) {
            return;
        }

        switch (v.getId()) {
            case R.id.tab1:    selectTab(0);    break;
            case R.id.tab2:    selectTab(1);    break;
        }
    }

    // =====
    // OVERRIDES
    // =====
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eng_lnr);
        AppUtil.keepScreenOn(activity);

        try {
            // If the open fails, a toast appears and onCreate returns before the list is bound or
            // loaded. listView then stays null, and onDestroy skips the close because database is
            // null.
            database = SQLiteDatabase.openDatabase("/data/data/com.elvarex.corpusenglish/databases/data.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
        } catch (SQLiteException e) {
            AppUtil.showToastResource(activity, R.string.err_database_open);
            AppUtil.logMessage(e.getMessage());
            return;
        }

        bindListView();
        // Category 1 matches the initial selectedTab of 0.
        loadList(part, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (database != null) {
            database.close();
            database = null;
        }

        System.gc();
    }
}
