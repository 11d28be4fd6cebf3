/*
 * Collects the first registration step (email, password twice, mobile number and an avatar) and
 * passes on to the next step screen. onCreate resets the stored "profile" flag, wires the form and
 * guesses a country by matching the last known location against a reference JSON file. submit
 * validates the form, checks on a worker thread whether the email is known on server list 0 and
 * then list 1, and for a free email stores the form in the Register preferences and starts
 * RegisterActivity2. onActivityResult handles the avatar flow (camera, crop, file pick) and
 * finishes with 100 when a later step does. SignUpTask holds the register call and its result
 * handling, choosing the server list from the stored location code.
 */
package com.pelvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvinor.base.BaseActivity;
import com.pelvinor.base.StoragePaths;
import com.pelvinor.main.Main;
import com.pelvinor.utility.AppFileUtil;
import com.pelvinor.utility.Logger;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.SquareImage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

@Deprecated
public class RegisterActivity extends BaseActivity {
  private TextView termsText;
  private SquareImage avatarImage;
  /**
   * Opened in a browser page through UiHelper when the terms text is tapped.
   */
  private String legalUrl = "http://www.app.example/m/legal/";
  private ProgressBar progressBar;
  private EditText emailField;
  private EditText passwordField;
  private EditText confirmPasswordField;
  private EditText mobileField;
  private Button nextButton;
  private AlertDialog alertDialog;
  /**
   * Request code for step two, and the result code set after a successful sign-up;
   * onActivityResult finishes on result 100 whatever the request code.
   */
  private final int successCode = 100;
  private Uri imageUri;
  private LocationManager locationManager;
  private Location lastLocation;
  /**
   * Set by detectLocation from the matching reference entry's "code" and stored as "location" in
   * Register; stays null when no entry matches.
   */
  private String countryCode;
  /**
   * The matching entry's "phone" value, stored as "countryCode" in Register.
   */
  private String phoneCode;
  /**
   * Server list picked by SignUpTask, "0" or "1"; written in doInBackground and read in
   * onSignUpResult.
   */
  private String domain;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_register);

    alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setTitle(getResources().getString(R.string.sign));
    bindViews();
    initFields();

    // "0" marks that no avatar has been chosen yet; a handled crop result sets it to "1".
    PreferenceUtils.setString("profile", "0", "Register");

    progressBar = (ProgressBar) findViewById(R.id.progressBar_register);

    setListeners();

    // Runs on the UI thread during onCreate, including the file read and the geocoder lookup.
    detectLocation();
  }

  private void bindViews() {
    avatarImage = (SquareImage) findViewById(R.id.image_register);
    nextButton = (Button) findViewById(R.id.next_register);
  }

  private void initFields() {
    emailField = (EditText) findViewById(R.id.email_register);
    passwordField = (EditText) findViewById(R.id.pswd_register);
    confirmPasswordField = (EditText) findViewById(R.id.confirmpswd_register);
    mobileField = (EditText) findViewById(R.id.mobile_register);
    confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          submit();
          return true;
        }
        return false;
      }
    });
    termsText = (TextView) findViewById(R.id.tc_register);
    termsText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        UiHelper.openUrl(RegisterActivity.this, legalUrl);
      }
    });

  }

  private String getEmail() {
    return emailField.getText().toString();
  }

  private String getUsername() {
    String[] emailSplits = emailField.getText().toString().split("@");
    String username;
    if (emailSplits.length > 0) {
      username = emailSplits[0];
    } else {
      username = "";
    }
    return username;
  }

  private String getPassword() {
    return passwordField.getText().toString();
  }

  private String getConfirmPassword() {
    return confirmPasswordField.getText().toString();
  }

  private String getMobile() {
    return mobileField.getText().toString();
  }

  /**
   * Empty email, username and password are not written, so earlier values in Register stay; the
   * mobile number is written even when empty, and both country values are written as they are,
   * null included.
   */
  private void saveFormData() {
    String email = getEmail();
    if (email.length() > 0) {
      PreferenceUtils.setString("userEmail", email, "Register");
    }
    String username = getUsername();
    if (username.length() > 0) {
      PreferenceUtils.setString("username", username, "Register");
    }
    String password = getPassword();
    if (password.length() > 0) {
      PreferenceUtils.setString("userPassword", password, "Register");
    }
    String mobile = getMobile();
    if (mobile != null) {
      PreferenceUtils.setString("mobileNo", mobile, "Register");
    }
    PreferenceUtils.setString("location", countryCode, "Register");
    PreferenceUtils.setString("countryCode", phoneCode, "Register");
  }

  private boolean validateForm() {
    if (getEmail().length() < 1 || !getEmail().matches("\\b[a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b")) {
      UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.invalid_email);
      return false;
    }
    // Passwords shorter than 6 characters are rejected, for example "12345".
    if (getPassword().length() < 6 || getPassword().length() < 6) {
      UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.invalid_pswd);
      return false;
    }
    // The confirmation must match exactly, case included.
    if (!getPassword().equals(getConfirmPassword())) {
      UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.invalid_same_pswd);
      return false;
    }
    return true;
  }

  private boolean checkEmailExists() {
    // Returns true without asking a server when a location is already stored for the email, or
    // when list 0 or list 1 answers "0"; false when list 1 answers any other code or a reply is
    // empty.
    boolean ret = true;
    String domain = AppFileUtil.getLocationForUser(getEmail());
    if (domain == null) {
      SocialApi.loadServerList(0);
      String serverResponse = SocialApi.checkUserExists(getEmail());
      // An empty reply from list 0 shows the no-server toast and returns false, which submit
      // treats as a free email.
      if (serverResponse.length() > 0) {
        String[] responseFragments = serverResponse.split(";");
        if (responseFragments[0].equals("0")) {
          ret = true;
        } else {
          SocialApi.loadServerList(1);
          serverResponse = SocialApi.checkUserExists(getEmail());
          if (serverResponse.length() > 0) {
            responseFragments = serverResponse.split(";");
            if (responseFragments[0].equals("0")) {
              ret = true;
            } else {
              ret = false;
            }
          } else {
            Toast.makeText(this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
            ret = false;
          }
        }
      } else {
        Toast.makeText(this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
        ret = false;
      }
    }
    return ret;
  }

  // set click listeners
  private void setListeners() {

    avatarImage.setShortEdge(true);
    avatarImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The chosen image comes back through onActivityResult, where the request code selects the
        // camera, crop or file branch.
        UiHelper.showImagePicker(RegisterActivity.this);
      }
    });

    nextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        submit();
      }
    });
  }

  private void submit() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);
    if (validateForm()) {
      // Only network type 2 starts the check; the form is validated first, so invalid input shows
      // its dialog even with no network.
      if (SocialApi.getNetworkType() == 2) {
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
          public void run() {
            // Prepares a Looper on this worker thread so the Toasts made in checkEmailExists can
            // be created here.
            Looper.prepare();
            // False from checkEmailExists stores the form and opens step two for a result; true
            // shows the userExisting dialog.
            if (!checkEmailExists()) {
              runOnUiThread(new Runnable() {
                public void run() {
                  saveFormData();
                  // step 2 (country) and step 3 (interests, register) follow; their result 100 finishes this screen
                  progressBar.setVisibility(View.INVISIBLE);
                  startActivityForResult(new Intent(RegisterActivity.this, RegisterActivity2.class), successCode);
                }
              });
            } else {
              runOnUiThread(new Runnable() {
                public void run() {
                  UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.userExisting);
                  progressBar.setVisibility(View.INVISIBLE);
                }
              });
            }
          };
        }.start();
      } else {
        UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.no_network);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger.logWarn("camera", "resultCode=" + resultCode);
    Logger.logWarn("RegisterActivity", "onActivityResult, " + resultCode);
    // Both switches run for every result, so after a 100 calls finish the request-code branch
    // below still executes.
    switch (resultCode) {
    case 100:
      setResult(100);
      finish();
      break;
    }
    switch (requestCode) {
    case 1: // photo taken with the camera
      if (resultCode == Activity.RESULT_OK) {
        Logger.logWarn("camera", "onActivityResult PICK_FROM_CAMERA");
        // The camera photo is read from a fixed temporary file in external storage and passed to
        // cropImage with 1.
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/ExampleCoApp/", "tmp_avatar_.jpg"));
        UiHelper.cropImage(this, imageUri, 1);
      }
      break;

    case 2: // cropped image
      if (resultCode == Activity.RESULT_OK) {
        Logger.logWarn("camera", "onActivityResult CROP_FROM_CAMERA");
        // The crop returns the bitmap in the "data" extra; it is shown in the avatar, saved under
        // "register", and the profile flag becomes "1".
        Bundle extras = data.getExtras();
        Logger.logWarn("camera", "onActivityResult getExtras");

        if (extras != null) {
          Bitmap bitmap = extras.getParcelable("data");
          Logger.logWarn("camera", "onActivityResult getParcelable");
          // a copy: saveBitmapAsJpeg recycles the bitmap it writes
          avatarImage.setImageBitmap(bitmap.copy(bitmap.getConfig(), false));
          AppFileUtil.saveBitmapAsJpeg(bitmap, "register");
          PreferenceUtils.setString("profile", "1", "Register");
        }

        if (extras != null) {
          // After a crop result with extras, the temporary camera file is deleted if present.
          File file = new File(Environment.getExternalStorageDirectory() + "/ExampleCoApp/", "tmp_avatar_.jpg");
          if (file.exists()) file.delete();
        }
      }

      break;
    case 3: // image picked from a file
      if (resultCode == Activity.RESULT_OK) {
        // The picked file's Uri is passed to cropImage with 3.
        imageUri = data.getData();
        UiHelper.cropImage(this, imageUri, 3);
      }
      break;
    }
  }

  /**
   * The Integer parameters are not read; doInBackground returns null without network type 2, which
   * onSignUpResult shows as the no-network dialog.
   */
  class SignUpTask extends AsyncTask<Integer, String, String> {

    @Override
    protected void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... params) {
      String serverResponse = null;
      if (SocialApi.getNetworkType() == 2) {
        // the stored location code decides which server list is used
        if (PreferenceUtils.getString("location", "Register").startsWith("048")) {
          SocialApi.loadServerList(0);
          domain = "0";
        } else {
          SocialApi.loadServerList(1);
          domain = "1";
        }
        serverResponse = SocialApi.register(RegisterActivity.this);

      }
      return serverResponse;
    }

    @Override
    protected void onPostExecute(String result) {
      onSignUpResult(result);
    }

    protected void onSignUpResult(String serverResponse) {
      if (serverResponse != null) {
        if (!serverResponse.startsWith("Error:")) {
          if (serverResponse.length() > 0) {
            String[] responseFragments = serverResponse.split(";");
            // Code 0 stores the location for the registration email, logs stats, sets enableAddrBk
            // to "0", saves the domain, clears the stored password, opens Main with CLEAR_TOP and
            // finishes with 100; any other code shows the second fragment, so "3;Email taken"
            // shows "Email taken".
            int errorCode = Integer.valueOf(responseFragments[0]);
            if (errorCode == 0) {
              AppFileUtil.saveUserLocation(PreferenceUtils.getString("userEmail", "Register"), domain);
              AppFileUtil.appendStatLog(domain, PreferenceUtils.getString("device", "GenInfo"), PreferenceUtils.getUserId(), "", "", "");
              PreferenceUtils.saveProfileInfo("enableAddrBk", "0");
              PreferenceUtils.setString("domain", domain, "domainInfo");
              PreferenceUtils.setString("userPassword", "", "Register");
              Intent activityIntent = new Intent(RegisterActivity.this, Main.class);
              activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(activityIntent);
              setResult(successCode);
              finish();
              overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
              UiHelper.showDialogWithText(getResources(), alertDialog, responseFragments[1]);
            }
          } else {
            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.no_server), Toast.LENGTH_SHORT).show();
          }
        } else {
          UiHelper.showErrorToast(RegisterActivity.this, "Sign up", serverResponse);
        }
      } else {
        UiHelper.showDialogWithResId(getResources(), alertDialog, R.string.no_network);
      }
      // The progress bar is hidden after every outcome, including the error and no-network
      // branches.
      progressBar.setVisibility(View.GONE);
    }

  }

  private String getCountryName(Location location) {
    Geocoder gcd = new Geocoder(this, Locale.getDefault());
    List<Address> addresses;
    try {
      // Only the first geocoder result is used; no result or an IOException gives an empty country
      // name.
      addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      String countryName = "";
      if (addresses.size() > 0) {
        countryName = addresses.get(0).getCountryName();
        Logger.logWarn("register", "add=" + addresses.get(0).getCountryName());
      } else {
        Logger.logWarn("register", "addresses size = 0");
      }
      return countryName;
    } catch (IOException e) {
    }
    return "";
  }

  private void detectLocation() {
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // The last GPS fix is preferred; the network provider's last fix is used only when GPS has
    // none.
    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (lastLocation != null) {
      Logger.logWarn("register", lastLocation.toString());
    } else
      lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    String ctyname;
    if (lastLocation != null)
      ctyname = getCountryName(lastLocation);
    else
      ctyname = "Hong Kong";
    if (ctyname.equals("China")) {
      // "China" is rewritten to "China(Mainland)" before it is compared with the reference names.
      ctyname = "China(Mainland)";
    }
    // The reference file is read from the external files directory and parsed as
    // region[].countryCity[] entries, each with name.en, name.zh_CN, name.zh_TW, code and phone.
    String ref_data = AppFileUtil.readTextFile(StoragePaths.externalFilesDir + "ref_data.txt");
    JsonParser jsonParser = new JsonParser();
    try {
      JsonObject jsonRef = jsonParser.parse(ref_data).getAsJsonObject();
      JsonArray regionArray = jsonRef.get("region").getAsJsonArray();
      for (int i = 0; i < regionArray.size(); i++) {
        JsonArray cityArray = regionArray.get(i).getAsJsonObject().get("countryCity").getAsJsonArray();
        for (int j = 0; j < cityArray.size(); j++) {
          JsonObject country = cityArray.get(j).getAsJsonObject();
          JsonObject name = country.get("name").getAsJsonObject();
          String en = name.get("en").getAsString();
          String zh_cn = name.get("zh_CN").getAsString();
          String zh_tw = name.get("zh_TW").getAsString();
          Logger.logWarn("register", "country=" + ctyname + ",zh_tw=" + zh_tw);
          // The English name must match exactly and the Chinese names by prefix; the first match
          // sets both codes, and the break together with the countryCode check stops both loops.
          if (en.equals(ctyname) || zh_cn.startsWith(ctyname) || zh_tw.startsWith(ctyname)) {
            countryCode = country.get("code").getAsString();
            phoneCode = country.get("phone").getAsString();
            break;
          }
        }
        if (countryCode != null) {
          break;
        }
      }
    } catch (Exception e) {
    }
    Logger.logWarn("register", "location=" + countryCode);
  }

}
