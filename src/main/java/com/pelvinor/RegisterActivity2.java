/*
 * Runs the second registration step, where the user picks a country or city from one of four world
 * regions, each shown as its own radio group, and a search field hides entries that don't match.
 * Region data is parsed as JSON from a text file in the external files directory. The last known
 * location picks the first region to show. Checking an entry stores its code and any phone prefix.
 * The Next button saves those to preferences and starts the next step for a result, and a result
 * of 100 from it finishes this screen with the same code.
 */
package com.pelvinor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.pelvinor.base.BaseActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.UiHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Locale;

@Deprecated
public class RegisterActivity2 extends BaseActivity {

    private ImageView mapView;
    private ScrollView scrollView;
    /**
     * Holds one group per region index 0 to 3, in the same order as mapImages, mapHints and the
     * "region" array in the data.
     */
    private RadioGroup[] regionGroups;
    private Button nextButton;
    private Button region0Button, region1Button, region2Button, region2SubButton, region3Button;
    private EditText searchField;
    private LocationManager locationManager;
    private Location lastLocation;

    /**
     * Gets each loaded country object appended in load order, so it grows across regions as each
     * group is first filled.
     */
    private ArrayList<JsonObject> regionItems;
    private ArrayList<JsonObject> searchResults;
    private JsonObject regionData;
    private JsonArray regionsRoot;
    private JsonArray countryList;
    private String languageCode;
    private String locationCode;
    /**
     * Is set only when the checked entry has a "phone" field, so an entry without one keeps the
     * previous value.
     */
    private String countryCode = "";
    /**
     * Becomes true only once an entry is checked, and selectRegion resets it, so switching regions
     * forces a new pick before Next is allowed.
     */
    private boolean hasLocation = false;
    private final int requestCode = 100;
    private int checkedRegionId;
    /**
     * Starts at 0, which is why the first selectRegion call hides and clears group 0 before
     * showing the chosen group.
     */
    private int selectedRegion;
    private Integer[] mapImages, mapHints;

    static class RadioGroups {
        protected RadioGroup firstGroup, secondGroup, thirdGroup, fourthGroup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register2);
        regionItems = new ArrayList<JsonObject>();
        searchResults = new ArrayList<JsonObject>();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Tries the GPS last-known fix first and the network fix as a fallback. Either may be
        // null, and then chooseDefaultRegion falls back to region 2.
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation != null) {
            Logger.logWarn("reg2", lastLocation.toString());
        }
        else {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null) {
                Logger.logWarn("reg2", lastLocation.toString());
            }
        }
        // Both arrays are indexed by region number, in step with regionGroups.
        mapImages = new Integer[] {R.drawable.world_map0, R.drawable.world_map1, R.drawable.world_map2, R.drawable.world_map3};
        mapHints = new Integer[] {R.string.search0, R.string.search1, R.string.search2, R.string.search3};
        mapView = (ImageView) findViewById(R.id.world_map);
        // Views and the search field must be bound before initRegionGroups, because choosing the
        // default region calls selectRegion, which sets the map image and the search hint.
        bindViews();
        initSearch();
        initRegionGroups();
        setClickListeners();
    }

    private void bindViews() {
        nextButton = (Button) findViewById(R.id.next_register2);
        region0Button = (Button) findViewById(R.id.region_0);
        region1Button = (Button) findViewById(R.id.region_1);
        region2Button = (Button) findViewById(R.id.region_2);
        region2SubButton = (Button) findViewById(R.id.region_2_2);
        region3Button = (Button) findViewById(R.id.region_3);
    }

    private void initRegionGroups() {
        scrollView = (ScrollView) findViewById(R.id.scrollview_reg);
        RadioGroups radioGroups = new RadioGroups();
        radioGroups.firstGroup = (RadioGroup) findViewById(R.id.rg0);
        radioGroups.secondGroup = (RadioGroup) findViewById(R.id.rg1);
        radioGroups.thirdGroup = (RadioGroup) findViewById(R.id.rg2);
        radioGroups.fourthGroup = (RadioGroup) findViewById(R.id.rg3);
        regionGroups = new RadioGroup[] {radioGroups.firstGroup, radioGroups.secondGroup, radioGroups.thirdGroup, radioGroups.fourthGroup};

        languageCode = UiHelper.getLocaleCode();
        String data = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "ref_data.txt");
        Logger.logWarn("data", "data=" + data);

        try {
            // If the file can't be read or parsed, the catch swallows the error, regionData stays
            // null and no region is selected. Later region taps then fail inside loadCountries,
            // which logs the error and returns.
            regionData = new JsonParser().parse(data).getAsJsonObject();

            chooseDefaultRegion();
        }
        catch (Exception ignored) { }

        // One shared listener serves all four groups. It reads selectedRegion to find the matching
        // country list.
        for (RadioGroup regionGroup : regionGroups) {
            regionGroup.setOnCheckedChangeListener(checkedListener);
        }
    }

    /**
     * Tests the boxes in order and the first match wins, since they overlap. Lat 10, lng 20 gives
     * region 0. Lat 22, lng 114 fails the first three boxes and gives region 2. Lat 50, lng 10
     * reaches the last box and gives region 3. A fix outside every box, such as lat 85, selects
     * nothing.
     */
    private void chooseDefaultRegion() {
        if (lastLocation != null)  {
            Logger.logWarn("reg2", "mlocation != null");
            double lat = lastLocation.getLatitude();
            double lng = lastLocation.getLongitude();
            if (lat > -80 && lat < 37 && lng > -35 && lng < 55) {
                selectRegion(0);
            }
            else if (lat > 4.5 && lat < 37 && lng > -37 && lng < 78) {
                selectRegion(0);
            }
            else if (lat > -80 && lat < 80 && lng > -180 && lng < -35) {
                selectRegion(1);
            }
            else if (lat > -80 && lat < 80 && lng > 78 && lng < 180) {
                selectRegion(2);
            }
            else if (lat > 37 && lat < 80 && lng > -35 && lng < 78) {
                selectRegion(3);
            }
        }
        else { // lastLocation == null
            Logger.logWarn("reg2", "mlocation == null");
            selectRegion(2);
        }
    }

    private void loadCountries() {
        // Builds buttons only the first time a region's group is empty, so revisiting a region
        // reuses its existing buttons.
        if (regionGroups[selectedRegion].getChildCount() == 0) {
            try {
                regionsRoot = regionData.get("region").getAsJsonArray();
                countryList = regionsRoot.get(selectedRegion).getAsJsonObject().get("countryCity").getAsJsonArray();
            }
            catch (Exception e) {
                Logger.logWarn("reg2", "region data unavailable: " + e);
                return;
            }
            Logger.logWarn("size", "size=" + countryList.size());

            // Each button's id is its index in countryList. The checked listener relies on this to
            // map checkedId back to the JSON entry.
            for (int i = 0; i < countryList.size(); i++) {
                JsonObject item = countryList.get(i).getAsJsonObject();
                regionItems.add(item);
                JsonObject name = item.get("name").getAsJsonObject();
                addRegionRadio(regionGroups[selectedRegion], i, name.get(languageCode).getAsString());
            }
        }
    }

    /**
     * Uses the index as the view id. Padding is set only for density levels 2, 3 and 4, and other
     * levels keep the default.
     */
    private void addRegionRadio(RadioGroup group, int groupIndex, String name) {
        RadioButton radioButton = new RadioButton(this);
        radioButton.setId(groupIndex);
        radioButton.setButtonDrawable(R.drawable.checkbox);
        radioButton.setChecked(false);
        int density = UiHelper.getDensityLevel(this);
        if (density == 2) {
            radioButton.setPadding(30, 0, 60, 0);
        }
        if (density == 3) {
            radioButton.setPadding(45, 0, 90, 0);
        }
        if (density == 4) {
            radioButton.setPadding(55, 0, 110, 0);
        }
        radioButton.setText(name);
        radioButton.setTextColor(getResources().getColor(R.color.profile_gray));
        group.addView(radioButton);
    }

    private void initSearch() {
        searchField = (EditText) findViewById(R.id.search_reg);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                String keyword = searchField.getText().toString();
                filterRegions(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Collects entries whose English name (lowercased), "zh_TW" name or "zh_CN" name contains the
     * keyword. It then shows a radio only if its text equals some result's name in languageCode.
     * For example, "ja" matches "Japan", and only that button stays visible. An empty keyword, or
     * no loaded data, makes every button in the current group visible.
     */
    private void filterRegions(String keyword) {
        // Removing the list from itself empties it before each new search.
        searchResults.removeAll(searchResults);
        keyword = keyword.toLowerCase(Locale.ENGLISH);
        Logger.logWarn("reg2", "keyword=" + keyword);
        if (keyword.length() > 0 && regionsRoot != null) {
            countryList = regionsRoot.get(selectedRegion).getAsJsonObject().get("countryCity").getAsJsonArray();
            for (int i = 0; i < countryList.size(); i++) {
                JsonObject search = countryList.get(i).getAsJsonObject();
                JsonObject name = search.get("name").getAsJsonObject();
                String enName = name.get("en").getAsString().toLowerCase(Locale.ENGLISH);
                String tchName = name.get("zh_TW").getAsString();
                String schName = name.get("zh_CN").getAsString();
                if (enName.contains(keyword) || tchName.contains(keyword) || schName.contains(keyword)) {
                    searchResults.add(search);
                }
            }

            Logger.logWarn("reg2", "result.size=" + searchResults.size());
            Logger.logWarn("reg2", "getChildCount=" + regionGroups[selectedRegion].getChildCount());

            for (int i = 0; i < regionGroups[selectedRegion].getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) regionGroups[selectedRegion].getChildAt(i);
                Logger.logWarn("reg2", "radio(" + i + ")=" + radioButton.getText());
                if (!searchResults.isEmpty()) {
                    // Each mismatch hides the button and the first match shows it and breaks, so
                    // the button ends visible only if some result matches.
                    for (int j = 0; j < searchResults.size(); j++) {
                        JsonObject result = searchResults.get(j);
                        Logger.logWarn("reg2", "result(" + j + ")=" + result.get("name").getAsJsonObject().get(languageCode).getAsString());
                        if (radioButton.getText().equals(result.get("name").getAsJsonObject().get(languageCode).getAsString())) {
                            radioButton.setVisibility(View.VISIBLE);
                            break;
                        }
                        else {
                            radioButton.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    radioButton.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (regionGroups[selectedRegion] != null) {
                for (int i = 0; i < regionGroups[selectedRegion].getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) regionGroups[selectedRegion].getChildAt(i);
                    radioButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Logger.logWarn("radiobtn", "checkedId=" + checkedId);
            // A checkedId of -1 comes from clearCheck in selectRegion and is ignored.
            if (checkedId > -1) {
                hasLocation = true;
                checkedRegionId = checkedId;
                JsonObject region = regionsRoot.get(selectedRegion).getAsJsonObject();
                countryList = region.get("countryCity").getAsJsonArray();
                JsonObject mCountry = countryList.get(checkedId).getAsJsonObject();
                locationCode = mCountry.get("code").getAsString();
                if (mCountry.has("phone")) {
                    countryCode = mCountry.get("phone").getAsString();
                }
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard that the search field may have opened once a choice is
                // made.
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                Logger.logWarn("reg2", "location=" + locationCode);
            }
        }
    };

    /**
     * Hides and unchecks the old group before switching, then shows the new group, map and hint.
     * It loads countries if needed and reapplies the current search text so the new group is
     * filtered the same way.
     */
    private void selectRegion(int region) {
        regionGroups[selectedRegion].setVisibility(View.GONE);
        regionGroups[selectedRegion].clearCheck();
        hasLocation = false;
        selectedRegion = region;
        regionGroups[selectedRegion].setVisibility(View.VISIBLE);
        mapView.setImageResource(mapImages[region]);
        searchField.setHint(mapHints[region]);
        loadCountries();
        filterRegions(searchField.getText().toString());
    }

    private void saveLocation() {
        PreferenceUtils.setString("location", locationCode, "Register");
        PreferenceUtils.setString("countryCode", countryCode, "Register");
    }

    private void setClickListeners() {
        nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (hasLocation) {
                    saveLocation();
                    Intent intent = new Intent(RegisterActivity2.this, RegisterActivity3.class);
                    // Starts the next step with requestCode 100. Its result comes back to
                    // onActivityResult.
                    startActivityForResult(intent, requestCode);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                else {
                    AlertDialog mAlertDialog = new AlertDialog.Builder(RegisterActivity2.this).create();
                    UiHelper.showDialogWithResId(getResources(), mAlertDialog, R.string.no_location);
                }
            }
        });
        
        region0Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Also reloads when group 0 is empty, because selectedRegion starts at 0 and a
                // plain inequality test would make the first tap on region 0 do nothing.
                if (selectedRegion != 0 || regionGroups[0].getChildCount() == 0) {
                    selectRegion(0);
                }
            }
        });
        
        region1Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (selectedRegion != 1) {
                    selectRegion(1);
                }
            }
        });
        
        region2Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (selectedRegion != 2) {
                    selectRegion(2);
                }
            }
        });

        // This second button for region 2 behaves the same as region2Button.
        region2SubButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (selectedRegion != 2) {
                    selectRegion(2);
                }
            }
        });
        
        region3Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (selectedRegion != 3) {
                    selectRegion(3);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.logWarn("RegisterActivity2", "onActivityResult, " + resultCode);
        // Only result 100 is passed up and finishes this screen. Other results leave it open for
        // another try.
        switch (resultCode) {
          case 100:
            setResult(100);
            finish();
            break;
        }
    }
}
