/*
 * Shows the user's contacts from a local cache and lets the user refresh them by syncing the
 * address book with the server. On creation the per-user contacts table is created, then a
 * background thread reads every cached contact and the list adapter is set on the UI thread.
 * Tapping a contact either starts an invite or opens that user's profile in the current tab group.
 * The refresh button runs the sync on its own thread and, unless the fragment is paused, reloads
 * the list from the cache on the UI thread; the paused and refreshing flags are shared between
 * these threads.
 */
package com.pelvinor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvinor.R;
import com.pelvinor.main.profile.ProfileFragment;
import com.pelvinor.model.ContactsItem;
import com.pelvinor.utility.CacheDbHelper;
import com.pelvinor.utility.MediaUtils;
import com.pelvinor.utility.PreferenceUtils;
import com.pelvinor.utility.SocialApi;
import com.pelvinor.utility.UiHelper;
import com.pelvinor.view.LoopingRotation;
import com.pelvinor.view.adapter.ContactsAdapter;

import java.util.ArrayList;

public class ContactsFragment extends Fragment {
    private Button refreshButton;
    private String group;
    private ListView contactsList;
    private ContactsAdapter contactsAdapter;
    private CacheDbHelper contactsStore;
    private String userId;
    /**
     * Stays null until the background read in onCreateView finishes; the item click handler
     * indexes into it, and a successful sync replaces it with a fresh read from the cache.
     */
    private ArrayList<ContactsItem> contacts = null;
    /**
     * Written by the sync thread and read by the UI callback that thread posts.
     */
    private String serverResponse = "";
    private AlertDialog alertDialog;
    /**
     * Set by onPause and cleared by onResume; the sync thread checks it before posting its UI
     * update.
     */
    private boolean paused = false;
    private boolean refreshing = false;
    private LoopingRotation loadingHelper;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts, container, false);
        group = getArguments().getString("group");
         
		((Main) getActivity().getParent()).getTabWidget().setVisibility(View.GONE);
		
		contactsStore = new CacheDbHelper(getActivity());
		userId = PreferenceUtils.getUserId();
		// The table must exist before the background thread below reads this user's contacts from
		// it.
		contactsStore.createContactsTable(userId);
        
        setupViews(view);

        // Captured here so the worker thread posts back to the same activity it started from.
        final Activity activity = getActivity();
        // The cache read runs off the UI thread; only the adapter creation and binding are posted
        // back, since views may only be touched on the UI thread.
        new Thread() {
            @Override
            public void run() {
                contacts = (ArrayList<ContactsItem>) contactsStore.getAllContacts(userId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactsAdapter = new ContactsAdapter(activity, R.layout.contacts_item, contacts);
                        contactsList.setAdapter(contactsAdapter);
                    }
                });
            }
        }.start();
        
		return view;
	}
	
	private void setupViews(View view) {
	    loadingHelper = new LoopingRotation(getActivity());
	    

        contactsList = (ListView) view.findViewById(R.id.list);
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactsItem contact = contacts.get(position);
                // A status of "0" sends an invite using the contact's first mobile number and
                // first email; every other status opens the contact's profile in the current tab
                // group, with the target user id passed as an argument.
                if (contact.getStatus().equals("0")) {
                    UiHelper.inviteFriend(getActivity(), contact.getMobile1(), contact.getEmail1(), view);
                } else {
                    //open userprofile page
                    Bundle args = new Bundle();
                    args.putString("group", group);
                    args.putString("userIdTarget", contact.getUserid());
                    ProfileFragment profile = new ProfileFragment();
                    profile.setArguments(args);
                    UiHelper.notifyFragmentTab(profile, group);
                }
            }
        });
      
        refreshButton = (Button) view.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // refreshing blocks a second sync while one is running. It is cleared in the UI
                // callback below, or directly when the sync ends while paused.
                if (!refreshing) {
                    // A sync starts only when getNetworkType returns 2; any other value shows the
                    // no-network toast and leaves the refreshing flag unset.
                    if (SocialApi.getNetworkType() == 2) {
                        refreshButton.startAnimation(loadingHelper.rotateAnimation);
                        refreshing = true;
                        // Built on the parent activity so it can later show the server's error
                        // text.
                        alertDialog = new AlertDialog.Builder(getActivity().getParent()).create();
                        new Thread() {
                            @Override
                            public void run() {
                                // The same timestamp is sent to the server and fed into the
                                // signature, so both must come from this one call.
                                String timestamp = MediaUtils.getGmt8Timestamp();
                                // request signature derived from the timestamp
                                String password = MediaUtils.signMessage(
                                        MediaUtils.buildMessage(timestamp), MediaUtils.getSigningKey());
                                serverResponse = SocialApi.syncAddressBook(
                                                getActivity(), "2", UiHelper.defaultSubtitle, 
                                                PreferenceUtils.getProfileInfo("mobileNo"),
                                                timestamp, password);
                                if (!paused) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null reply shows nothing and an empty reply shows
                                            // the no-server toast; in every case the two resets at
                                            // the end of this callback still run.
                                            if (serverResponse != null) {
                                                
                                                if (serverResponse.length() > 0) {
                                                    // The reply is read as fields separated by ";": a
                                                    // first field of "0" reloads the list from the
                                                    // cache, "401" hands off to session-expiry handling,
                                                    // and any other code shows the second field in the
                                                    // dialog. For example "0;..." rebuilds the adapter
                                                    // over a fresh cache read.
                                                    String splited[] = serverResponse.split(";");
                                                    if (splited[0].equals("0")) {
                                                        contacts = (ArrayList<ContactsItem>) contactsStore.getAllContacts(userId);
                                                        contactsAdapter = new ContactsAdapter(getActivity(), R.layout.contacts_item, contacts);
                                                        contactsList.setAdapter(contactsAdapter);
                                                    } else if (splited[0].equals("401")) {
                                                        UiHelper.handleSessionExpired(getActivity().getParent());
                                                    } else {
                                                        UiHelper.showDialogWithText(getResources(), alertDialog, splited[1]);
                                                    }
                                                } else {
                                                    Toast.makeText(getActivity(),
                                                            getResources().getString(R.string.no_server),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            
                                            // Clears the rotation helper's looping flag together
                                            // with refreshing, whatever the reply was.
                                            loadingHelper.looping = false;
                                            refreshing = false;
                                        }
                                    });
                                } else {
                                    loadingHelper.looping = false;
                                    refreshing = false;
                                }
                            }
                        }.start();
                    } else {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.no_network),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });  
	} 
	
	@Override
	public void onResume() {
	    super.onResume();
		paused = false;
	}
	
	@Override
	public void onPause() {
	    // Set before the superclass call so a sync finishing during the pause skips its UI update.
	    paused = true;	    
		super.onPause();
	}
	
}
