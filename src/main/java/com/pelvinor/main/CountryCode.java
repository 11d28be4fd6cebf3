/*
 * Shows a region picker with a world map image, region buttons, a search box and four radio
 * groups, one per region. The country buttons in each group are built from a JSON reference file
 * read from storage. On creation, the last known GPS or network location picks the starting
 * region. Region buttons switch regions, each group is filled the first time it is shown, and
 * typed text hides buttons whose country names do not match. Choosing a country stores its code,
 * and when present its phone value in UiHelper, then backs out of the screen.
 */
package com.pelvinor.main;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvinor.R;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.UiHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Locale;

public class CountryCode extends Fragment {

    /**
     * Index 0-3 into regionGroups, worldMapDrawables and searchHintIds. It starts at 0, the int
     * default.
     */
    private int selectedRegion;
    private LocationManager locationManager;
    private Location location;
    private ImageView worldMapView;
    private JsonObject refData;
    private JsonArray regions, countryCities;
    private Button region0Button, region1Button, region2Button, region2bButton, region3Button;
    private EditText searchEditText;
    private String groupName, countryCode, nameLanguage;
    private ArrayList<JsonObject> allCountries, filteredCountries;
    private Integer[] worldMapDrawables, searchHintIds;
    private RadioGroup[] regionGroups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.country_code, container, false);

        // The fragment must have arguments set, or getArguments() returns null and this line
        // throws.
        groupName = getArguments().getString("group");
        allCountries = new ArrayList<JsonObject>();
        filteredCountries = new ArrayList<JsonObject>();
        locationManager = (LocationManager)
                getActivity().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix is preferred and the network fix is the fallback. With neither, location stays
        // null and region 2 is chosen later.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // Both arrays are indexed by region id 0-3, in the same order as regionGroups.
        worldMapDrawables = new Integer[]{R.drawable.world_map0, R.drawable.world_map1,
                R.drawable.world_map2, R.drawable.world_map3};
        searchHintIds = new Integer[]{
                R.string.search0, R.string.search1, R.string.search2, R.string.search3};
        worldMapView = (ImageView) rootView.findViewById(R.id.world_map);

        // Order matters: setupSearch must run before setupRadioGroups, because the first
        // selectRegion call made there sets the search hint and reads the search text.
        bindViews(rootView);
        setupSearch(rootView);
        setupRadioGroups(rootView);
        setupRegionClicks();

        return rootView;
    }

    // UI Handler
    private void bindViews(View parent) {

        region0Button = (Button) parent.findViewById(R.id.region_0);
        region1Button = (Button) parent.findViewById(R.id.region_1);
        region2Button = (Button) parent.findViewById(R.id.region_2);
        region2bButton = (Button) parent.findViewById(R.id.region_2_2);
        region3Button = (Button) parent.findViewById(R.id.region_3);
    }

    private void setupRadioGroups(View parent) {

        RadioGroupHolder groups = new RadioGroupHolder();
        groups.regionGroup0 = (RadioGroup) parent.findViewById(R.id.rg0);
        groups.regionGroup1 = (RadioGroup) parent.findViewById(R.id.rg1);
        groups.regionGroup2 = (RadioGroup) parent.findViewById(R.id.rg2);
        groups.regionGroup3 = (RadioGroup) parent.findViewById(R.id.rg3);

        regionGroups = new RadioGroup[]{
                groups.regionGroup0, groups.regionGroup1, groups.regionGroup2, groups.regionGroup3
        };

        nameLanguage = UiHelper.getLocaleCode();
        String data = AppFileUtil.readTextFile(StoragePaths.basePath + "ref_data.txt");

        try {

            // If the file is missing or is not a JSON object, the exception is swallowed and
            // refData stays null. No initial region is chosen, but the listeners are still
            // attached below.
            refData = new JsonParser().parse(data).getAsJsonObject();
            selectRegionByLocation();

        } catch (Exception ignore) { }

        // Listeners are attached only after the initial selection, so filling and clearing groups
        // during setup reports no country choice.
        for (RadioGroup rg : regionGroups) {
            rg.setOnCheckedChangeListener(regionCheckListener);
        }
    }

    /**
     * Boxes are tested in order and the first match wins. For example, latitude 25, longitude 121
     * fails the first three tests on longitude and matches the fourth, giving region 2. Latitude
     * 48, longitude 2 fails the first two tests on latitude and the next two on longitude, giving
     * region 3. A point outside every box, such as latitude 85, selects nothing, while no location
     * at all gives region 2.
     */
    private void selectRegionByLocation() {
        if (location != null) {
            double latitude, longitude;
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            if (latitude > -80 && latitude < 37 && longitude > -35 && longitude < 55)
                selectRegion(0);
            else if (latitude > 4.5 && latitude < 37 && longitude > -37 && longitude < 78)
                selectRegion(0);
            else if (latitude > -80 && latitude < 80 && longitude > -180 && longitude < -35)
                selectRegion(1);
            else if (latitude > -80 && latitude < 80 && longitude > 78 && longitude < 180)
                selectRegion(2);
            else if (latitude > 37 && latitude < 80 && longitude > -35 && longitude < 78)
                selectRegion(3);
        } else
            selectRegion(2);
    }

    /**
     * Fills the current group only once: a group that already has children is left as it is. Each
     * button's id is the country's index in the region's countryCity array, which the check
     * listener uses to find the country again. Missing or malformed data makes this return quietly
     * with the group empty.
     */
    private void loadRegionCountries() {

        if (regionGroups[selectedRegion].getChildCount() == 0) {

            try {

                regions = refData.get("region").getAsJsonArray();
                countryCities = regions.get(selectedRegion).getAsJsonObject()
                        .get("countryCity").getAsJsonArray();
            } catch (Exception ignore) {
                return;
            }

            for (int i = 0; i < countryCities.size(); i++) {

                JsonObject country = countryCities.get(i).getAsJsonObject();
                // allCountries grows with every region that gets filled; it is only ever appended
                // to.
                allCountries.add(country);
                JsonObject names = country.get("name").getAsJsonObject();
                // The label is the name for the current locale code, and filterCountries later
                // compares labels against that same key.
                addCountryButton(regionGroups[selectedRegion], i,
                        names.get(nameLanguage).getAsString());
            }
        }
    }

    private void addCountryButton(RadioGroup rg, int id, String name) {

        RadioButton btn = new RadioButton(getActivity());
        btn.setId(id);
        btn.setButtonDrawable(R.drawable.checkbox);
        btn.setChecked(false);
        // padding grows with the screen density level
        int density = UiHelper.getDensityLevel(getActivity());
        // Density levels other than 2, 3 or 4 keep the default padding. The values are raw pixels
        // for the left and right sides.
        if (density == 2)
            btn.setPadding(30, 0, 60, 0);
        if (density == 3)
            btn.setPadding(45, 0, 90, 0);
        if (density == 4)
            btn.setPadding(55, 0, 110, 0);

        btn.setText(name);
        btn.setTextColor(getResources().getColor(R.color.profile_gray));
        rg.addView(btn);
    }

    private void setupSearch(View parent) {

        searchEditText = (EditText) parent.findViewById(R.id.search_reg);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchStr = searchEditText.getText().toString();
                filterCountries(searchStr); }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Rebuilds filteredCountries from the current region's data, then shows only the buttons whose
     * label equals the localized name of a kept country. English names are lowercased before
     * matching, while the zh_TW and zh_CN names are matched as stored. For example, typing "Nor"
     * becomes "nor" and keeps a country whose English name is "Norway". An empty search, or no
     * region data yet, makes every button in the current group visible again.
     */
    private void filterCountries(String search) {

        // Calling removeAll on the list itself empties it.
        filteredCountries.removeAll(filteredCountries);
        String lowerSearch = search.toLowerCase(Locale.ENGLISH);

        if (lowerSearch.length() > 0 && regions != null) {

            countryCities = regions.get(selectedRegion).getAsJsonObject()
                    .get("countryCity").getAsJsonArray();

            for (JsonElement i : countryCities) {

                JsonObject country = i.getAsJsonObject();
                JsonObject names = country.get("name").getAsJsonObject();
                String nameEn = names.get("en").getAsString().toLowerCase(Locale.ENGLISH);
                String nameTw = names.get("zh_TW").getAsString();
                String nameCh = names.get("zh_CN").getAsString();
                if (nameEn.contains(lowerSearch) || nameTw.contains(lowerSearch) ||
                        nameCh.contains(lowerSearch)) {
                    filteredCountries.add(country);
                }
            }

            for (int i = 0; i < regionGroups[selectedRegion].getChildCount(); i++) {

                RadioButton r = (RadioButton) regionGroups[selectedRegion].getChildAt(i);

                // The inner loop hides the button for each non-matching country and stops at the
                // first match, so the button ends up visible only if some filtered country
                // matches.
                if (!filteredCountries.isEmpty()) {
                    for (JsonObject country : filteredCountries) {

                        JsonObject names = country.get("name").getAsJsonObject();
                        if (r.getText().equals(names.get(nameLanguage).getAsString())) {
                            r.setVisibility(View.VISIBLE);
                            break;
                        } else {
                            r.setVisibility(View.GONE);
                        }
                    }
                } else {
                    r.setVisibility(View.GONE);
                }
            }
        } else {
            if (regionGroups[selectedRegion] != null) {
                for (int i = 0; i < regionGroups[selectedRegion].getChildCount(); i++) {
                    RadioButton r = (RadioButton) regionGroups[selectedRegion].getChildAt(i);
                    r.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides and unchecks the old group before switching, so only one group is shown at a time.
     * clearCheck reports -1 to the listener, which ignores it. The method then sets the map and
     * hint for the new id, fills the group if it is empty and reapplies the current search text.
     */
    private void selectRegion(int id) {
        regionGroups[selectedRegion].setVisibility(View.GONE);
        regionGroups[selectedRegion].clearCheck();
        selectedRegion = id;

        regionGroups[selectedRegion].setVisibility(View.VISIBLE);

        worldMapView.setImageResource(worldMapDrawables[id]);
        searchEditText.setHint(searchHintIds[id]);
        loadRegionCountries();
        filterCountries(searchEditText.getText().toString());
    }

    /**
     * Each button switches only when its region is not already selected, and two different buttons
     * lead to region 2.
     */
    private void setupRegionClicks() {

        region0Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedRegion != 0)
                    selectRegion(0);
            }
        });
        region1Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedRegion != 1)
                    selectRegion(1);
            }
        });
        region2Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedRegion != 2)
                    selectRegion(2);
            }
        });
        region2bButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedRegion != 2)
                    selectRegion(2);
            }
        });
        region3Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedRegion != 3)
                    selectRegion(3);
            }
        });
    }

    /**
     * A checkedId of -1 comes from clearCheck and is skipped. Any other id is the countryCity
     * index used as the button id, so it is looked up in the current region's array. The code is
     * read, the phone value is read when present, and the screen is then closed through the back
     * action.
     */
    private RadioGroup.OnCheckedChangeListener regionCheckListener =
            new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (checkedId > -1) {

                        JsonObject regionItem = regions.get(selectedRegion).getAsJsonObject();
                        countryCities = regionItem.get("countryCity").getAsJsonArray();
                        JsonObject country = countryCities.get(checkedId).getAsJsonObject();
                        countryCode = country.get("code").getAsString();
                        if (country.has("phone")) {
                            UiHelper.defaultSubtitle = country.get("phone").getAsString();
                            UiHelper.debugEnabled = true;
                        }
                        getActivity().onBackPressed();
                    }
                }
            };

    /**
     * Hides the tab bar of the parent Main activity while this screen is shown, and onPause shows
     * it again. The host activity must have a Main parent, or the cast throws.
     */
    @Override
    public void onResume() {
        ((Main) getActivity().getParent()).getTabWidget().setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public void onPause() {
        ((Main) getActivity().getParent()).getTabWidget().setVisibility(View.VISIBLE);
        super.onPause();
    }

    /**
     * A temporary holder for the four groups while regionGroups is being built.
     */
    static class RadioGroupHolder {
        protected RadioGroup regionGroup0, regionGroup1, regionGroup2,
                regionGroup3;
    }
}
