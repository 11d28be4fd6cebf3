/*
 * Runs the last registration step, which shows interest tags from the same JSON data file in a
 * grid and keeps the chosen tag codes as a comma-separated string. The register button saves that
 * string and runs sign-up on a background thread. The thread picks a server list from the saved
 * location prefix, calls SocialApi.register, and posts the reply to the UI thread. On a leading
 * code of 0 the UI thread saves account and stat data, opens Main and returns result 100, so the
 * previous step finishes too.
 */
package com.pelvinor;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvinor.base.BaseActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.model.InterestItem;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.adapter.InterestAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

@Deprecated
public class RegisterActivity3 extends BaseActivity {

    private final String TAG = "RegisterActivity3";
    private GridView interestGrid;
    private Button registerButton;
    private ProgressBar progressBar;

    /**
     * Runs parallel to tagsList, so grid position i is tag i. A parse error part way through
     * leaves only the tags read before it.
     */
    private ArrayList<InterestItem> interestItems;
    private InterestAdapter interestAdapter;
    private JsonArray tagsList;
    private JsonObject tagsData;
    private AlertDialog progressDialog;

    /**
     * Holds codes in the order they were picked, for example "a,b,c".
     */
    private String selectedCodes = "";
    /**
     * Both are written on the worker thread and then read inside the runnable posted to the UI
     * thread.
     */
    private String serverResponse, serverId = "0";
    private final int requestCode = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register3);
        progressDialog = new AlertDialog.Builder(this).create();
        progressDialog.setTitle(getResources().getString(R.string.sign));
        progressBar = (ProgressBar) findViewById(R.id.progressBar_register3);
        bindViews();
        initInterestGrid();
        setRegisterListener();
    }

    private void bindViews() {
        registerButton = (Button) findViewById(R.id.register_register3);
    }

    private void initInterestGrid() {
        interestGrid = (GridView) findViewById(R.id.list);
        interestItems = new ArrayList<InterestItem>();
        // Is reset to empty here, so the contains test below always yields unchecked items at
        // start.
        selectedCodes = "";
        String mLocaleCode = UiHelper.getLocaleCode();
        String data = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "ref_data.txt");
        try {
            tagsData = new JsonParser().parse(data).getAsJsonObject();
            tagsList = tagsData.get("tags").getAsJsonArray();

            for (int i = 0; i < tagsList.size(); i++) {
                JsonObject tagItem = tagsList.get(i).getAsJsonObject();
                JsonObject tagName = tagItem.get("name").getAsJsonObject();
                // The icon is optional and becomes "" when absent.
                String icon = tagItem.has("icon") ? tagItem.get("icon").getAsString() : "";
                String code = tagItem.get("code").getAsString();
                boolean checked = selectedCodes.contains(code);
                Logger.logWarn(TAG, "icon=" + icon);
                InterestItem item = new InterestItem(tagName.get(mLocaleCode).getAsString(), icon, checked);
                interestItems.add(item);
            }
        }
        catch (Exception ignored) { }

        interestGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                InterestItem tag = interestItems.get(position);
                // Reads the code from tagsList at the same position, which relies on the two lists
                // lining up.
                String code = tagsList.get(position).getAsJsonObject().get("code").getAsString();
                if (!tag.isChecked()) { // select
                    tag.setChecked(true);
                    if (selectedCodes.length() > 0) {
                        selectedCodes += "," + code;
                    }
                    else {
                        selectedCodes = code;
                    }
                }
                else { // unselect
                    tag.setChecked(false);
                    // Removes ",code" first and then "code,". From "a,b,c", unselecting b gives
                    // "a,c". Unselecting a from "a,c" finds no ",a" and strips "a," to leave "c".
                    // A lone code has no comma and clears to "".
                    if (selectedCodes.contains(",")) {
                        selectedCodes = selectedCodes.replace("," + code, "");
                        selectedCodes = selectedCodes.replace(code + ",", "");
                    }
                    else {
                        selectedCodes = "";
                    }
                }
                // The label reads finRegister while any tag is chosen and skip otherwise.
                if (selectedCodes.length() > 0) {
                    registerButton.setText(R.string.finRegister);
                }
                else {
                    registerButton.setText(R.string.skip);
                }
                Logger.logWarn("checkbox", "tags=" + selectedCodes);
                interestAdapter.notifyDataSetChanged();
            }
        });
        // The adapter wraps the same interestItems list, so toggles made in the click listener
        // show up after notifyDataSetChanged.
        interestAdapter = new InterestAdapter(
                this, R.layout.interestitem, interestItems, "reg");
        interestGrid.setAdapter(interestAdapter);
    }

    private void saveTags() {
        PreferenceUtils.setString("tags", selectedCodes, "Register");
    }

    private void setRegisterListener() {
        registerButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                saveTags();
                new Thread() {
                    public void run() {
                        // Sign-up runs only when getNetworkType returns 2. Otherwise the
                        // no_network dialog is shown and the progress bar is hidden.
                        if (SocialApi.getNetworkType() == 2) {
                            String location = PreferenceUtils.getString("location", "Register");
                            // A location starting with "048" loads server list 0 and serverId "0".
                            // Any other location uses 1.
                            if (location.startsWith("048")) {
                                SocialApi.loadServerList(0);
                                serverId = "0";
                            }
                            else {
                                SocialApi.loadServerList(1);
                                serverId = "1";
                            }
                            // This blocking call runs on the worker thread, which keeps the
                            // network work off the UI thread.
                            serverResponse = SocialApi.register(RegisterActivity3.this);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // A reply starting with "Error:" shows an error toast and an
                                    // empty reply shows no_server. Otherwise the reply splits on
                                    // ";", where result[0] is an integer code and result[1] is a
                                    // message shown when the code isn't 0. For example, "5;msg"
                                    // shows "msg".
                                    if (!serverResponse.startsWith("Error:")) {
                                        if (serverResponse.length() > 0) {
                                            String[] result = serverResponse.split(";");
                                            int code = Integer.valueOf(result[0]).intValue();
                                            if (code == 0) {
                                                String email = PreferenceUtils.getString("userEmail", "Register");
                                                AppFileUtil.saveUserLocation(email, serverId);
                                                String model = PreferenceUtils.getString("device", "GenInfo");
                                                String userId = PreferenceUtils.getUserId();
                                                AppFileUtil.appendStatLog(serverId, model, userId, "", "", "");
                                                PreferenceUtils.saveProfileInfo("enableAddrBk", "0");
                                                PreferenceUtils.setString("domain", serverId, "domainInfo");
                                                // After a successful sign-up the stored password in
                                                // "Register" is cleared and the server id is
                                                // recorded under "domain".
                                                PreferenceUtils.setString("userPassword", "", "Register");
                                                Intent intent = new Intent(RegisterActivity3.this, Main.class);
                                                intent.putExtra("afterReg", true);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                // Result 100 makes RegisterActivity2's
                                                // onActivityResult finish that screen as well.
                                                setResult(100);
                                                finish();
                                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            }
                                            else {
                                                UiHelper.showDialogWithText(getResources(), progressDialog, result[1]);
                                            }
                                        }
                                        else {
                                            Toast.makeText(RegisterActivity3.this,
                                                    getResources().getString(R.string.no_server),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else {
                                        UiHelper.showErrorToast(RegisterActivity3.this, "Sign up", serverResponse);
                                    }
                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    UiHelper.showDialogWithResId(getResources(), progressDialog, R.string.no_network);
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }.start();
            }
        });
    }
}
