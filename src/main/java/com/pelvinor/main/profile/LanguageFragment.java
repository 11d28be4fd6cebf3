/*
 * Shows the languages listed in the downloaded config file as a single-choice list and switches
 * the app locale when the choice changes. initViews parses the file, checks the row whose code
 * equals the current locale code, and stores that row's index in both savedIndex and
 * selectedIndex. Row clicks move selectedIndex and the checked mark. The done button compares the
 * two indices. If they differ, it applies and stores the new locale, starts Main afresh and
 * finishes this activity; if they are equal, it just goes back.
 */
package com.pelvinor.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.model.LanguageItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.adapter.LanguageAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageFragment extends ListFragment
{
    private LanguageAdapter adapter;
    private Button doneButton;
    private ArrayList<LanguageItem> languages;
    /**
     * Index of the language active when the list was built, or -1 when none matches. The done
     * button compares it with selectedIndex.
     */
    private int savedIndex;
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.change_language, container, false);
        initViews(rootView);
        setupDoneButton();
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        LanguageItem langItem;
        // Unchecks the previous row first, so only one row is ever checked. Example: with row 1
        // checked, clicking row 3 unchecks 1, checks 3 and sets selectedIndex to 3. The uncheck is
        // skipped when selectedIndex is -1.
        if (selectedIndex >= 0) {
            langItem = languages.get(selectedIndex);
            langItem.setChecked(false);
        }
        selectedIndex = position;
        langItem = languages.get(selectedIndex);
        langItem.setChecked(true);
        adapter.notifyDataSetChanged();
    }

    private void initViews(View view)
    {
        doneButton = (Button) view.findViewById(R.id.done);

        // Read config file
        String refStr = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "config");
        try {
            // Read json object
            JSONObject json = new JSONObject(refStr);

            // Get languages JSON array
            JSONArray languagesArray = json.getJSONArray("languages");
            int length = languagesArray.length();

            languages = new ArrayList<LanguageItem>();
            // Reset to -1 before the loop, so a list without the current locale starts with
            // nothing selected.
            savedIndex = -1;

            // Get current locale code
            String currLoc = UiHelper.getLocaleCode();

            for (int i = 0; i < length; i++) {
                JSONObject object = languagesArray.getJSONObject(i);

                LanguageItem item = new LanguageItem();
                if (object.has("code")) {
                    item.setCode(object.getString("code"));
                }
                if (object.has("name")) {
                    item.setName(object.getString("name"));
                }

                // If no code matches the current locale, savedIndex stays at -1 and no
                // row starts checked.
                if (currLoc != null && currLoc.equals(item.getCode())) {
                    savedIndex = i;
                    item.setChecked(true);
                }
                languages.add(item);
            }
            // Both indices start equal, so pressing done without a click takes the go-back branch.
            selectedIndex = savedIndex;

            adapter = new LanguageAdapter(getActivity(), languages);
            setListAdapter(adapter);
        } catch (Exception e) {
        }
    }

    /*
     * Handle the done button clicking event
     */
    private void setupDoneButton()
    {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // If it's different locale, restart app
                if (selectedIndex != savedIndex) {
                    // Reached only when the indices differ. selectedIndex is then a clicked
                    // position, since its only other starting value is savedIndex.
                    String newLocaleCode = languages.get(selectedIndex).getCode();
                    UiHelper.applyLocale(newLocaleCode);
                    UiHelper.setLocale(newLocaleCode);

                    // Restart main page
                    Intent intent = new Intent(getActivity(), Main.class);
                    startActivity(intent);
                    getActivity().finish();
                } else { // If same locale, back to previous activity
                    // Same index, including both at -1: there is no locale change, so the screen
                    // leaves through the normal back handling.
                    getActivity().onBackPressed();
                }
            }
        });
    }
}
