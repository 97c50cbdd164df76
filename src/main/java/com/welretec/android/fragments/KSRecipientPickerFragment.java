/*
 * Shows a sticky-header list of recipients so the user can pick who receives media or an album,
 * then hands the selection to an upload service or, when printing for oneself, to a store picker.
 * Recipients come from KSRecipientCache and contacts from the hosting KSMainActivity. When either
 * is not ready, the UI is locked with a progress spinner. A local broadcast receiver, registered
 * in onResume and removed in onPause, fills the lists in and unlocks once both loaded flags are
 * set. The recipients list backs the adapter and the click positions, while selectedRecipients
 * holds the chosen entries that are sent on; long clicks and dialog answers change the
 * people-you-love list through the activity.
 */
package com.welretec.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.emilsjolander.components.StickyListHeaders.StickyListHeadersListView;
import com.welretec.android.R;
import com.welretec.android.activities.KSMainActivity;
import com.welretec.android.cache.KSRecipientCache;
import com.welretec.android.data.KSRecipientStickyListAdapter;
import com.welretec.android.fragments.dialogs.KSAddRecipientsDialog;
import com.welretec.android.fragments.dialogs.KSAlertDialog;
import com.welretec.android.fragments.dialogs.KSContactDetailsDialogFragment;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSContactDetail;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.services.KSMediaUploadService;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSButton;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Serves as its own button-click handler, alert-dialog callback and list click and long-click
 * listener, so every user action on this screen ends up in one of the methods below.
 */
public class KSRecipientPickerFragment extends KSFragment implements KSButtonClick, KSAlertDialog.Callback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "KSRecipientPickerFragment";
    /**
     * Set in onActivityCreated; several methods null-check it because they can run before then.
     */
    private KSMainActivity activity;
    private KSRecipientStickyListAdapter adapter;
    private KSAlbum album;
    /**
     * True while waiting for data or for a people-you-love change; while set,
     * enableOrDisableMenuItems hides the send and print items.
     */
    private boolean uiLocked;
    /**
     * The receiver unlocks the UI only once both this flag and loadedContacts are true.
     */
    private boolean loadedRecipients;
    private boolean loadedContacts;
    private StickyListHeadersListView listView;
    private BroadcastReceiver recipientsLoadedReceiver;
    /**
     * Rows shown in the list; onItemClick and onItemLongClick index it directly by list position.
     */
    private ArrayList<KSRecipient> recipients;
    /**
     * Entries passed on to the upload service or store picker. After a reload they can be
     * different objects from the rows in recipients for the same user, which is why removal also
     * matches by user id.
     */
    private ArrayList<KSRecipient> selectedRecipients;
    private ArrayList<KSRecipient> contacts;
    /**
     * Starts empty in onActivityCreated and is forwarded unchanged to the service and to the next
     * fragments.
     */
    public ArrayList<String> silentUserIds;
    /**
     * Both menu items stay null until onCreateOptionsMenu runs, and code touching them checks for
     * that.
     */
    private MenuItem sendMenuItem;
    private MenuItem printMenuItem;
    private boolean printMode;
    /**
     * Reference to this fragment, passed to KSAlertDialog as its callback target so a confirmed
     * prompt reaches onPositiveClick.
     */
    private KSRecipientPickerFragment fragment;
    /**
     * Kept only in this instance's memory and not saved, so the automatic print intro shows at
     * most once per fragment instance.
     */
    private boolean printIntroAutoDisplayedAlready;
    
    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);
        setHasOptionsMenu(true);
        
        // Fresh start: create empty lists; both loaded flags keep their default of false.
        if (in == null) {
            uiLocked = false;
            recipients = new ArrayList<KSRecipient>();
            selectedRecipients = new ArrayList<KSRecipient>();
            contacts = new ArrayList<KSRecipient>();
        } else {
            // Restored start: flags and lists come from onSaveInstanceState, and onActivityCreated
            // then skips reloading and reuses them.
            uiLocked = in.getBoolean("uiLocked", false);
            loadedRecipients = in.getBoolean("loadedRecipients", false);
            loadedContacts = in.getBoolean("loadedContacts", false);
            recipients = in.getParcelableArrayList("recipients");
            selectedRecipients = in.getParcelableArrayList("selectedRecipients");
            contacts = in.getParcelableArrayList("contacts");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recipientpicker, container, false);

        listView = (StickyListHeadersListView)view.findViewById(R.id.fragment_recipientpicker_listview);
        listView.setOnItemClickListener(this);
        // Long clicks are enabled so onItemLongClick can offer the people-you-love prompts.
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(this);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle in) {
        super.onActivityCreated(in);
        
        fragment = this;
        
        activity = (KSMainActivity) getSherlockActivity();
        // printMode and album are read from the arguments on every start, including after a
        // restore.
        printMode = getArguments().getBoolean("printMode");
        album = (KSAlbum)getArguments().getParcelable("album");
        silentUserIds = new ArrayList<String>();
        // forceUnlock lets the list open unlocked even when the activity has no recipients yet.
        boolean forceUnlock = getArguments().getBoolean("forceUnlock", false);
        
        if (album != null) {
            KSLog.i(TAG, "Album [" + album.getAlbumId() + "] passed in. Forwarding or printing received album.");
        }
        
        final ActionBar bar = getSherlockActivity().getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(false);
        bar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.white));
        // Hides any open soft keyboard; this uses listView's window token, so onCreateView must
        // already have run.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
        
        // Loading happens only on a fresh start; a restored fragment keeps the lists it saved.
        if (in == null) {
            if (activity.hasRecipients()) {
                // The cache returns a list chosen by printMode.
                recipients = KSRecipientCache.getInstance(activity.getApplicationContext()).getRecipients(printMode);

                // On this path selectedRecipients is the empty list made in onCreate, so this
                // clears the selected flag on every cached recipient.
                for (KSRecipient recipient : recipients) {
                    if (!selectedRecipients.contains(recipient)) {
                        recipient.setSelected(false);
                    }
                }
                
                // Sorting happens before the self row is inserted, so that row stays at index 0.
                Collections.sort(recipients);
                
                if (printMode) {
                	// add option to print for yourself (type 5)
                	Context context = activity.getApplicationContext();
                	// The self row starts unselected and takes the selected state of the first
                	// type 5 entry in selectedRecipients, if there is one.
                	KSRecipient currentUser = new KSRecipient(KSPrefs.getInstance(context).getUser(), 5);
					currentUser.setSelected(false);
					
					for (KSRecipient recipient : selectedRecipients) {
						if (recipient.getType() == 5) {
							currentUser.setSelected(recipient.isSelected());
							break;
						}
					}
					
                	recipients.add(0, currentUser);
                }
                
                loadedRecipients = true;
                // unlockUiAndHideProgress acts only when the fragment is visible, so this call can
                // leave the lock untouched.
                unlockUiAndHideProgress();
            } else {
                // Nothing cached yet: the RECIPIENTS_DONE_LOADING broadcast will fill the list
                // later.
                loadedRecipients = false;
                
                if (!forceUnlock) {
                    lockUiAndShowProgress();
                }
            }
            
            if (activity.hasContacts()) {
                // Contacts are copied into the existing list rather than replacing it.
                contacts.clear();
                contacts.addAll(activity.getContacts());
                loadedContacts = true;
            } else {
                loadedContacts = false;
            }
        }
        
        // The adapter is always built, but it is attached only when there are rows. Otherwise the
        // receiver attaches a new one, because it sees getAdapter() return null.
        adapter = new KSRecipientStickyListAdapter(activity, R.layout.recipientpicker_item, recipients);
        
        // The receiver is only created here; onResume, which runs after this, registers it.
        setupRecipientReceiver();
        // Re-applies the current uiLocked value: true locks and shows progress, false unlocks.
        setUiLockAndProgress(uiLocked);
        
        if (!recipients.isEmpty()) {
            adapter.setPrintMode(printMode);
            listView.setAdapter(adapter);
        }
        
        KSUtils.recordEvent(R.string.km_select_recipients, activity.getApplicationContext());
    }
    
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves everything onCreate reads back, so a recreated fragment resumes with the same
        // lock, flags, rows and selection.
        out.putBoolean("uiLocked", uiLocked);
        out.putBoolean("loadedRecipients", loadedRecipients);
        out.putBoolean("loadedContacts", loadedContacts);
        out.putBoolean("printMode", printMode);
        out.putParcelableArrayList("recipients", recipients);
        out.putParcelableArrayList("selectedRecipients", selectedRecipients);
        out.putParcelableArrayList("contacts", contacts);

    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_recipientpicker, menu);
        // Both items are kept so enableOrDisableMenuItems and the lock methods can show or hide
        // them later.
        sendMenuItem = menu.findItem(R.id.menu_ab_item_send);
        printMenuItem = menu.findItem(R.id.menu_ab_item_print);
        
        // Applies state that may have been set before the menu existed, such as a lock set in
        // onActivityCreated.
        enableOrDisableMenuItems();
        
        if (printMode) {
            // The print intro opens on its own only if the preference says the user has never
            // printed, and only once per instance.
            if (!KSPrefs.getInstance(activity.getApplicationContext()).getBoolForKey(R.string.kPrefsHasPrinted, false) && !printIntroAutoDisplayedAlready) {
                printIntroAutoDisplayedAlready = true;
                showPrintIntro(true);
            }
        }
    }
    /**
     * Does nothing until both menu items exist. Only the item for the current mode is visible, it
     * is hidden while locked, and its action view is enabled only when at least one recipient is
     * selected.
     */
    public void enableOrDisableMenuItems() {
    	if (sendMenuItem != null && printMenuItem != null) {
			if (printMode) {
				sendMenuItem.setVisible(false);
        		printMenuItem.setVisible(!uiLocked ? true : false);
        		printMenuItem.getActionView().setEnabled(hasSelectedRecipients());
			} else {
				printMenuItem.setVisible(false);
        		sendMenuItem.setVisible(!uiLocked ? true : false);
        		sendMenuItem.getActionView().setEnabled(hasSelectedRecipients());
			}
        }
    }
    /**
     * Builds the receiver for the two loading broadcasts; it must be created before onResume
     * registers it.
     */
    public void setupRecipientReceiver() {
        recipientsLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Recipients finished loading: re-read the cache, rebuild the rows and reconcile
                // the existing selection with them.
                if (intent.getAction().equals("com.welretec.android.action.RECIPIENTS_DONE_LOADING")) {
                    KSLog.i(TAG, "contactsLoadedReceiver onReceive()!");
                    
                    // A null listView means the view is gone, and the broadcast is ignored.
                    if (listView != null) {
                        recipients = KSRecipientCache.getInstance(activity.getApplicationContext()).getRecipients(printMode);
                        
                        // A failed load with an empty cache only unlocks the UI; loadedRecipients
                        // and the list are left as they were.
                        if (intent.getBooleanExtra("failed", false) && recipients.size() <= 0) {
                            unlockUiAndHideProgress();
                        } else {
                            Collections.sort(recipients);
                            
                            loadedRecipients = true;
                            // Same self-row insertion as in onActivityCreated: the row is added
                            // after sorting, at index 0, and copies the selected state of any type
                            // 5 entry.
                            if (printMode) {
                            	// add option to print for yourself (type 5)
                            	KSRecipient currentUser = new KSRecipient(KSPrefs.getInstance(getActivity().getApplicationContext()).getUser(), 5);
    							currentUser.setSelected(false);
    							
    							for (KSRecipient recipient : selectedRecipients) {
    								if (recipient.getType() == 5) {
    									currentUser.setSelected(recipient.isSelected());
    									break;
    								}
    							}
    							
                            	recipients.add(0, currentUser);
                            }
                            
                            if (selectedRecipients != null && recipients != null) {
                                    ArrayList<Long> selectedCache = new ArrayList<Long>();
                                    // Removals go to a copy because selectedRecipients is being
                                    // iterated, and removing from it inside the loop would break
                                    // the iteration.
                                    ArrayList<KSRecipient> tempSelectedRecipients = new ArrayList<KSRecipient>(selectedRecipients);
                                    
                                    // For each selected entry with a user, find the reloaded row
                                    // with the same user id and mark that row selected, so the
                                    // checkmarks survive the new list objects.
                                    for (KSRecipient selectedRecipient : selectedRecipients) {
                                            if (selectedRecipient.getUser() != null) {
                                                    for (KSRecipient recip : recipients) {
                                                            if (recip.getUser() != null) {
                                                                    if (recip.getUser().getUserId() == selectedRecipient.getUser().getUserId()) {
                                                                            // found a match, use this recipient instead of the one in selectedrecipients
                                                                            selectedRecipient = recip;
                                                                            recip.setSelected(true);
                                                                            break;
                                                                    }
                                                            }
                                                            
                                                    }
                                                    
                                                    // The duplicate check and removal use the matched
                                                    // reloaded row when there is one, else the original
                                                    // entry. Example: two selected entries for user 7
                                                    // both match row R; the first records 7, and the
                                                    // second finds 7 already recorded and removes R from
                                                    // the copy unless R is type 1.
                                                    if (!selectedCache.contains(selectedRecipient.getUser().getUserId())) {
                                                            // remember this user id
                                                            selectedCache.add(selectedRecipient.getUser().getUserId());
                                                    } else {
                                                            // duplicate found!
                                                            // don't remove it if it's a YOU LOVE user (type 1)
                                                            if (selectedRecipient.getType() != 1) {
                                                                    // this is a duplicate that's NOT a YOU LOVE recipient, remove it
                                                                    tempSelectedRecipients.remove(selectedRecipient);
                                                            }
                                                            
                                                    }
                                            }
                                            
                                    }
                                    
                                    // The reconciled copy replaces the selection.
                                    selectedRecipients = tempSelectedRecipients;
                            }
                            
                            
                            // First load attaches an adapter. Later loads replace it and restore
                            // the first visible position, so the list does not jump back to the
                            // top.
                            if (listView.getAdapter() == null) {
                                adapter = new KSRecipientStickyListAdapter(activity, R.layout.recipientpicker_item, recipients);
                                adapter.setPrintMode(printMode);
                                listView.setAdapter(adapter);
                            } else {
                                int position = listView.getFirstVisiblePosition();
                                adapter = new KSRecipientStickyListAdapter(activity, R.layout.recipientpicker_item, recipients);
                                adapter.setPrintMode(printMode);
                                listView.setAdapter(adapter);
                                listView.setSelectionFromTop(position, 0);
                                adapter.notifyDataSetChanged();
                            }
                            
                            // Unlocks only when contacts have also arrived; otherwise the
                            // CONTACTS_DONE_LOADING branch does it.
                            if (loadedRecipients && loadedContacts) {
                                KSLog.d(TAG, "loaded recipients and contacts");
                                unlockUiAndHideProgress();
                            }
                        }
                    }
                } else if (intent.getAction().equals("com.welretec.android.action.CONTACTS_DONE_LOADING")) {
                    // Contacts finished: copy them from the activity and unlock if the recipients
                    // are also loaded.
                    contacts.clear();
                    contacts.addAll(activity.getContacts());
                    loadedContacts = true;
                    
                    if (loadedRecipients && loadedContacts) {
                        unlockUiAndHideProgress();
                    }
                }
            }
        };
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregisterReceiver in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welretec.android.action.RECIPIENTS_DONE_LOADING");
        filter.addAction("com.welretec.android.action.CONTACTS_DONE_LOADING");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(recipientsLoadedReceiver, filter);
        getSherlockActivity().getSupportActionBar().show();
        
        if (adapter != null) {
            // Posting delays the refresh until after onResume returns; new Handler() uses the
            // current thread's looper, which is the main thread in a lifecycle callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(recipientsLoadedReceiver);
    }
    
    @Override
    public void onButtonClick(View view) {
        // Without a network only the alert is shown, and no button takes effect.
        if (!KSUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            KSUtils.showNoNetworkAlert(getActivity().getApplicationContext());
        } else {        
            switch (view.getId()) {
            case R.id.actionlayout_print: {
            	// The break sits inside this if, so when no one selected is the current user,
            	// control falls through into the send case below.
            	if (printingForSelf()) {
            		Fragment printFragment = new KSStorePickerFragment();
                    // Printing for oneself goes to the store picker with the selection. The
                    // transaction is on the back stack, so Back returns to this picker.
                    FragmentTransaction printFT = activity.getSupportFragmentManager().beginTransaction();
                    
                    Bundle args = new Bundle();
                    if (album != null) {
                    	args.putParcelable("album", album);
                    }
                    args.putParcelableArrayList("mediaItems", getArguments().getParcelableArrayList("mediaItems"));
                    args.putParcelableArrayList("recipients", selectedRecipients);
                    args.putStringArrayList("silentUserIds", silentUserIds);
                    args.putBoolean("printing", true);
                    printFragment.setArguments(args);
                    
                    printFT.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                    printFT.replace(android.R.id.content, printFragment, "store_picker");
                    printFT.addToBackStack(null);
                    printFT.commit();
                    break;
            	}
            }
                // printing for others goes through the upload service like sending
            case R.id.actionlayout_send: {
                // The upload service starts first, then the progress screen replaces this one.
                // That transaction is not added to the back stack.
                String albumTitle = getArguments().getString("albumTitle");
                ArrayList<KSMediaItem> mediaItems = getArguments().getParcelableArrayList("mediaItems");
                
                Intent serviceIntent = new Intent(activity.getApplicationContext(), KSMediaUploadService.class);
                serviceIntent.putExtra("albumTitle", albumTitle);
                
                if (album != null) {
                	serviceIntent.putExtra("album", album);
                }
                if (printMode) {
					KSLog.d(TAG, "Printing to others");
					serviceIntent.putExtra("printing", true);
				}
                if (mediaItems != null) {
					serviceIntent.putParcelableArrayListExtra("mediaItems", mediaItems);
				}
                // silentUserIds is always put on the intent, but the fragment arguments below add
                // it only when it is non-null.
                serviceIntent.putExtra("silentUserIds", silentUserIds);
                serviceIntent.putParcelableArrayListExtra("recipients", selectedRecipients);

                activity.startService(serviceIntent);
                
                Fragment progressFragment = new KSUploadProgressFragment();
                
                Bundle args = new Bundle();
                if (mediaItems != null) {
					args.putParcelableArrayList("mediaItems", mediaItems);
				}
                if (album != null) {
                	args.putParcelable("album", album);
                }
                if (silentUserIds != null) {
                	args.putStringArrayList("silentUserIds", silentUserIds);
                }
                if (printMode) {
					args.putBoolean("printing", true);
				}
                progressFragment.setArguments(args);
                
                FragmentTransaction progressFT = activity.getSupportFragmentManager().beginTransaction();
                progressFT.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                progressFT.replace(android.R.id.content, progressFragment, "uploadprogress");
                progressFT.commit();
            }
                break;
            case R.id.recipientpicker_pyl_button:
                // Opens the add dialog only once contacts are loaded, after clearing the whole
                // current selection.
                if (contacts != null && !contacts.isEmpty()) {
                    KSUtils.recordEvent(R.string.km_add_people_you_love, getActivity().getApplicationContext());
                    clearRecipientSelection(contacts);
                    DialogFragment dialogFragment = KSAddRecipientsDialog.newInstance(contacts, 1);
                    dialogFragment.show(activity.getSupportFragmentManager(), "addrecipients");
                }
                break;
            case R.id.header_button:
                if (view instanceof KSButton) {
                    // The header button is told apart by its visible text; only the print-help
                    // label opens the intro.
                    String tag = ((KSButton)view).getText().toString();
                    if (tag.equalsIgnoreCase(activity.getString(R.string.print_intro_help))) {
                        KSUtils.recordEvent(R.string.km_print_tutorial_manually_triggered, getActivity().getApplicationContext());
                        showPrintIntro(true);
                    }
                }
                break;
            }
        }
    }
	/**
	 * Replaces the screen with the print intro and adds it to the back stack, so Back returns
	 * here.
	 */
	public void showPrintIntro(boolean showAnimation) {
	    Fragment fragment = new KSPrintIntroFragment();
	    FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
	    trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom);
	    trans.replace(android.R.id.content, fragment, "printintro");
	    trans.addToBackStack(null);
	    trans.commit();
    }
    
    /**
     * Returns true if any selected entry is the self row (type 5) or has the current user's id.
     * Example: a selected recipient whose user id equals getCurrentUserId gives true even with no
     * type 5 row selected.
     */
    private boolean printingForSelf() {
    	boolean printForSelf = false;
		long currentUserId = KSUtils.getCurrentUserId(activity);
        Log.d(TAG, "currentUserId:"+ currentUserId);
    	for (KSRecipient recipient : selectedRecipients) {
			if (recipient.getType() == 5) {
				printForSelf = true;
				break;
			} else if (recipient.getUser() != null) {
				if (recipient.getUser().userId == currentUserId) {
					printForSelf = true;
					break;
				}
			}
		}
        Log.d(TAG, "printing for self?"+ printForSelf);
		return printForSelf;
	}

	/**
	 * A device contact (type 3) with several details opens a chooser and is not selected yet. With
	 * exactly one detail, that detail is picked and the contact selected; with none, only a
	 * warning is logged. Every other type is selected at once.
	 */
	private void selectRecipient(KSRecipient recipient) {
        if (recipient.getType() == 3) {
            KSDeviceContact contact = recipient.getDeviceContact();
            ArrayList<KSContactDetail> details = contact.getContactDetails();
            if (details.size() > 1) {
                KSLog.i(TAG, "Selected contact has " + details.size() + " details");
                DialogFragment dialogFragment = KSContactDetailsDialogFragment.newInstance(recipient, 22);
                dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
            } else if (details.size() == 1) {
                contact.setSelected(true);
                contact.setSelectedDetail(details.get(0));
                KSLog.i(TAG, "Selected contact has one detail: " + contact.getSelectedDetail().getData());
                recipient.setSelected(true);
                addSelectedRecipient(recipient);
            } else {
                KSLog.w(TAG, "Selected contact has NO DETAILS WTF?");
            }
        } else {
            recipient.setSelected(true);
            addSelectedRecipient(recipient);
        }
    }
    
	/**
	 * Adds each entry through addSelectedRecipient, so duplicates and entries with no user are
	 * skipped the same way.
	 */
	public void addSelectedRecipients(ArrayList<KSRecipient> recipients) {
		for (KSRecipient recipient : recipients) {
			addSelectedRecipient(recipient);
		}
	}
	
    public void addSelectedRecipient(KSRecipient recipient) {
        // Entries already present (by equals) or with no user are not added. The adapter and menu
        // are still refreshed, so adapter must already exist.
        if (!selectedRecipients.contains(recipient) && recipient.getUser() != null) {
        	selectedRecipients.add(recipient);
        }
        
        adapter.notifyDataSetChanged();
        enableOrDisableMenuItems();
    }
    
    /**
     * A null or empty selection counts as none; this enables or disables the send and print action
     * views.
     */
    private boolean hasSelectedRecipients() {
        return selectedRecipients != null && !selectedRecipients.isEmpty();
    }
    
    /**
     * true locks and shows progress; false unlocks and hides it.
     */
    private void setUiLockAndProgress(boolean uiLocked) {
        toggleUiAndProgress(!uiLocked);
    }
    
    /**
     * Here the argument has the opposite sense: true unlocks and false locks.
     */
    private void toggleUiAndProgress(boolean uiLocked) {
        if (uiLocked) {
            unlockUiAndHideProgress();
        } else {
            lockUiAndShowProgress();
        }
    }
    
    /**
     * Sets the lock at once on the calling thread, hides the item for the current mode and turns
     * on the activity's progress spinner.
     */
    private void lockUiAndShowProgress() {
        uiLocked = true;
        if (printMode && printMenuItem != null) {
            printMenuItem.setVisible(false);
        } else if (sendMenuItem != null) {
            sendMenuItem.setVisible(false);    
        }
        
        if (activity != null) {
            activity.setSupportProgressBarIndeterminateVisibility(true);
        }
        
        enableOrDisableMenuItems();
    }
    
    private void unlockUiAndHideProgress() {
        // Nothing happens unless the activity exists and the fragment is visible, so a call made
        // while hidden leaves uiLocked true.
        if (activity != null && isVisible()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiLocked = false;
                    if (printMode && printMenuItem != null) {
                        printMenuItem.setVisible(true);
                    } else if (sendMenuItem != null) {
                        sendMenuItem.setVisible(true);
                    }
                    
                    if (activity != null) {
                        activity.setSupportProgressBarIndeterminateVisibility(false);
                    }
                    
                    enableOrDisableMenuItems();
                }
            });
        }
    }
    
    @Override
    public void onPositiveClick(Parcelable tag) {
        if (tag instanceof KSRecipient) {
            KSRecipient recipient = (KSRecipient)tag;
            switch (recipient.getType()) {
                case 1:
                    lockUiAndShowProgress();
                    selectedRecipients.remove(recipient);
                    activity.removeUserFromPeopleYouLove(recipient.getUser().getUserId());
                    break;
                case 2:
                    lockUiAndShowProgress();
                    selectedRecipients.remove(recipient);
                    activity.addUserToPeopleYouLove(recipient.getUser().getUserId());
                    break;
                case 3:
                    lockUiAndShowProgress();
                    selectedRecipients.remove(recipient);
                    activity.addDeviceContactToPeopleYouLove(recipient.getDeviceContact());
                    break;
            }
        }
    }
    
    @Override
    public void onNegativeClick(Parcelable tag) {}
        
    /**
     * The detail chosen by the caller must already be set on the device contact; confirming leads
     * to onPositiveClick's type 3 case.
     */
    public void promptAddDeviceContactToPyl(KSRecipient recipient) {
        KSLog.i(TAG, "Selected " + recipient.getDeviceContact().getDisplayName());
        // showing a dialog causes the callback to the device contact selected in onPositiveClick()
        DialogFragment dialogFragment = KSAlertDialog.newInstance(fragment, recipient, "", getString(R.string.add_x_to_people_you_love, recipient.getDeviceContact().getDisplayName()));
        dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored until onActivityCreated has set the activity and adapter.
        if (activity != null && adapter != null) {
            KSRecipient recipient = recipients.get(position);
            
            // Only these types toggle selection; types 6 and 7 open dialogs, and others do
            // nothing.
            if (recipient.getType() == 1 || recipient.getType() == 2 || recipient.getType() == 3 || recipient.getType() == 5) {
                if (!recipient.isSelected()) {
                    selectRecipient(recipient);
                } else {
                    recipient.setSelected(false);
                    
					boolean removedRecipient = false;
                    
					// First try removing the clicked row itself (by equals).
					if (selectedRecipients.contains(recipient)) {
                        removedRecipient = true;
						selectedRecipients.remove(recipient);
					}
					// If that failed, the selection may hold a different object for the same user.
					// Example: the row for user 7 is not in the list, but an entry whose user id
					// is 7 is, so that entry is removed.
					if (!removedRecipient) {
                        KSRecipient recipToRemove = null;
                        for (KSRecipient selectedRecip : selectedRecipients) {
                            if (selectedRecip.getUser() != null && recipient.getUser() != null) {
                                if (selectedRecip.getUser().getUserId() == recipient.getUser().getUserId()) {
                                    recipToRemove = selectedRecip;
                                    break;
                                }
                            }
                        }
                        
                        if (recipToRemove != null) {
                            selectedRecipients.remove(recipToRemove);
                        }
					}
                    
                    adapter.notifyDataSetChanged();
                    enableOrDisableMenuItems();
                }
            } else if (recipient.getType() == 6) {
                KSLog.i(TAG, "List item CLICKED: Add someone you love");
                clearRecipientSelection(contacts);
                KSUtils.recordEvent(R.string.km_add_people_you_love, getActivity().getApplicationContext());
                DialogFragment dialogFragment = KSAddRecipientsDialog.newInstance(contacts, 1);
                dialogFragment.show(activity.getSupportFragmentManager(), "addrecipients");
            } else if (recipient.getType() == 7) {
                KSLog.i(TAG, "List item CLICKED: Send these to someone else");
                clearRecipientSelection(contacts);
                KSUtils.recordEvent(R.string.km_add_someone_else, getActivity().getApplicationContext());
                DialogFragment dialogFragment = KSAddRecipientsDialog.newInstance(contacts, 2);
                dialogFragment.show(activity.getSupportFragmentManager(), "addrecipients");
            }
        }
    }
    
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Type 1 offers removal from people you love and type 2 offers adding. Type 3 picks a
        // contact detail first, through a chooser when there are several, then offers adding.
        KSRecipient recipient = recipients.get(position);
        
        if (recipient.getType() == 1) {
            KSLog.i(TAG, "Selected " + recipient.getUser().getFullName());
            // showing a dialog causes the callback to the user to remove in onPositiveClick() 
            DialogFragment dialogFragment = KSAlertDialog.newInstance(fragment, recipient, "", getString(R.string.remove_x_from_people_you_love, recipient.getUser().getFullName()));
            dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
        } else if (recipient.getType() == 3) {
            KSDeviceContact contact = recipient.getDeviceContact();
            ArrayList<KSContactDetail> details = contact.getContactDetails();
            if (details.size() > 1) {
                KSLog.i(TAG, "Selected contact has " + details.size() + " details");
                DialogFragment dialogFragment = KSContactDetailsDialogFragment.newInstance(recipient, 11);
                dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
            } else if (details.size() == 1) {
                contact.setSelected(true);
                contact.setSelectedDetail(details.get(0));
                KSLog.i(TAG, "Selected contact has one detail: " + contact.getSelectedDetail().getData());
                promptAddDeviceContactToPyl(recipient);
            } else {
                KSLog.w(TAG, "Selected contact has NO DETAILS WTF?");
            }
        } else if (recipient.getType() == 2) {
            KSLog.i(TAG, "Selected " + recipient.getUser().getFullName());
            // showing a dialog causes the callback to the user to add in onPositiveClick() 
            DialogFragment dialogFragment = KSAlertDialog.newInstance(fragment, recipient, "", getString(R.string.add_x_to_people_you_love, recipient.getUser().getFullName()));
            dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
        }
        // Long clicks on rows of types 1, 2 and 3 are reported as consumed; others are not.
        return recipient.getType() == 1 || recipient.getType() == 2 || recipient.getType() == 3;
    }

    public void addSelectedContacts(int type,
            ArrayList<KSRecipient> contacts) {
        // A null or empty list does nothing. Type 1 locks the UI and adds the contacts to people
        // you love, type 2 adds them to the recipients cache without locking, and every type then
        // adds them to the selection.
        if (contacts != null && !contacts.isEmpty()) {
            KSLog.d(TAG, "Type: " + type + " - Contacts size: " + contacts.size());
            
            switch (type) {
                case 1:
                    if (activity != null) {
                        KSLog.d(TAG, "Adding contacts to people you love");
                        lockUiAndShowProgress();
                        activity.addContactsToPeopleYouLove(contacts);
                    }
                    break;
                case 2:
                    if (activity != null) {
                        KSLog.d(TAG, "Adding contacts to recipients cache");
                        activity.addContactsToRecipientsCache(contacts);
                    }
                    break;
            }
            
            addSelectedRecipients(contacts);
        }
    }
    
    /**
     * Empties the whole selection, not just the given entries, then clears the selected flag on
     * each entry of the given list.
     */
    private void clearRecipientSelection(ArrayList<KSRecipient> recipientList) {
        selectedRecipients.clear();
        
        if (recipientList != null && !recipientList.isEmpty()) {
            for (KSRecipient recipient : recipientList) {
                recipient.setSelected(false);
            }
        }
    }
}
