/*
 * Shows the recipients passed in through the arguments, lets the user pick them, and sends the
 * picks to the server through KSApi. Tapping an unselected recipient selects it, either directly
 * or through a detail-picking dialog for device contacts with several details, adds it to
 * selectedContacts and at once requests it as a connection. Tapping a selected recipient deselects
 * it locally. The Add action sends every selected recipient. While a request is pending, uiLocked
 * is true, the Add item is hidden and the progress spinner shows; each API callback clears the
 * lock. Contacts, selections and the lock survive recreation through the retained instance and
 * saved state.
 */
package com.welretec.android.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.data.KSRecipientStickyListAdapter;
import com.welretec.android.fragments.dialogs.KSContactDetailsDialogFragment;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSContactDetail;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.Crouton;

import java.util.ArrayList;
import java.util.List;

public class KSAddPeopleYouLoveFragment extends KSListFragment implements KSButtonClick {

    private final static String TAG = "KSAddPeopleYouLoveFragment";

    private SherlockFragmentActivity activity;
    private KSApi api;
    /**
     * The same list the adapter shows; list positions index straight into it.
     */
    private ArrayList<KSRecipient> contacts;
    /**
     * The recipients picked so far; whether it is empty decides whether the Add action view is
     * enabled.
     */
    private ArrayList<KSRecipient> selectedContacts;
    private MenuItem addMenuItem;
    private KSRecipientStickyListAdapter adapter;

    /**
     * True from the moment a request is sent until its callback unlocks; saved with the state and
     * applied again in onActivityCreated.
     */
    private boolean uiLocked;

    public static KSAddPeopleYouLoveFragment newInstance(ArrayList<KSRecipient> contacts) {
        KSAddPeopleYouLoveFragment f = new KSAddPeopleYouLoveFragment();
        Bundle args = new Bundle();
        // onCreate reads the list back under the same key on first creation.
        args.putParcelableArrayList("contacts", contacts);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);
        setHasOptionsMenu(true);
        // Kept across a rotation, so a pending request's answer reaches the screen it locked.
        setRetainInstance(true);

        // A null bundle means first creation, so start from the arguments. Otherwise restore the
        // three values written by onSaveInstanceState under the same keys.
        if (in == null) {
            uiLocked = false;
            contacts = getArguments().getParcelableArrayList("contacts");
            selectedContacts = new ArrayList<KSRecipient>();
        } else {
            uiLocked = in.getBoolean("uiLocked", false);
            contacts = in.getParcelableArrayList("contacts");
            selectedContacts = in.getParcelableArrayList("selectedContacts");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_pyl, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle in) {
        super.onCreate(in);

        activity = getSherlockActivity();

        ActionBar bar = activity.getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(false);

        // The listener's callbacks act on this fragment's fields, so they refer to the current
        // activity and menu item.
        api = new KSApi(setupApiListener(), activity.getApplicationContext(), null);
        // The adapter is built on the same contacts list, so setSelected changes on its elements
        // appear after notifyDataSetChanged.
        adapter = new KSRecipientStickyListAdapter(activity, R.layout.recipientpicker_item, contacts);
        setListAdapter(adapter);

        // Re-applies a lock restored from state: true hides Add and shows the spinner again. False
        // takes the unlock path, which does nothing unless the fragment is visible.
        setUiLockAndProgress(uiLocked);

        //Record event
        KSUtils.recordEvent(R.string.km_add_people_you_love, activity.getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("uiLocked", uiLocked);
        out.putParcelableArrayList("contacts", contacts);
        out.putParcelableArrayList("selectedContacts", selectedContacts);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Assumes the list position equals the index in contacts, because the adapter was built on
        // this list.
        KSRecipient contact = contacts.get(position);

        if (!contact.isSelected()) {
            selectRecipient(contact);
        } else {
            // Deselecting only clears the flag and the local selection; unlike selecting, no API
            // request is made.
            contact.setSelected(false);
            if (selectedContacts.contains(contact)) {
                selectedContacts.remove(contact);
            }
            adapter.notifyDataSetChanged();
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_addpyl, menu);

        addMenuItem = menu.findItem(R.id.menu_ab_item_add);
        // The menu is rebuilt after each invalidateOptionsMenu call, so this re-reads the lock and
        // selection every time: Add is hidden while locked, and its view is enabled only with at
        // least one selection.
        addMenuItem.setVisible(!uiLocked);
        addMenuItem.getActionView().setEnabled(hasSelectedRecipients());

    }

    @Override
    public void onButtonClick(View view) {

        switch (view.getId()){
            case R.id.actionlayout_add:
                KSLog.d(TAG, "ADD pressed with the following contacts selected:");
                for (KSRecipient recipient : selectedContacts) {
                    KSLog.d(TAG, recipient.getDeviceContact().getDisplayName());
                }
                // Locks before sending so Add cannot be pressed again; the success and failure
                // callbacks unlock.
                lockUiAndShowProgress();
                api.addPeopleYouLove(selectedContacts);
                break;
            default:
                break;
        }

    }

    private void selectRecipient(KSRecipient recipient) {

        // type 3 is a device contact
        if (recipient.getType() == 3) {
            KSDeviceContact contact = recipient.getDeviceContact();
            ArrayList<KSContactDetail> details = contact.getContactDetails();
            if (details.size() > 1) {
                //More than one detail for this contact so display the dialog to choose the detail
                KSLog.i(TAG, "Selected contact has " + details.size() + " details");
                // The choice is left to the dialog; nothing is added to selectedContacts here.
                DialogFragment dialogFragment = KSContactDetailsDialogFragment.newInstance(recipient, 33);
                dialogFragment.show(activity.getSupportFragmentManager(), "dialog");
            } else if (details.size() == 1) {
                //Only one detail. Add it now
                contact.setSelected(true);
                // The one detail is chosen automatically, and both the device contact and the
                // recipient are marked selected.
                contact.setSelectedDetail(details.get(0));
                KSLog.i(TAG, "Selected contact has one detail: " + contact.getSelectedDetail().getData());
                recipient.setSelected(true);
                addContact(recipient);
                addSelectedContactAsConnection(recipient);
            } else {
                // With no details the tap is only logged and the recipient stays unselected.
                KSLog.w(TAG, "Selected contact has NO DETAILS WTF?");
            }
        } else {
            // Recipients of other types are selected without choosing a detail.
            recipient.setSelected(true);
            addContact(recipient);
            addSelectedContactAsConnection(recipient);
        }
    }

    /**
     * Each selection sends its own one-item addConnections request and keeps the UI locked until
     * addConnectionsSucceeded or addConnectionsFailed.
     */
    public void addSelectedContactAsConnection(KSRecipient contact) {
        ArrayList<KSDeviceContact> contacts = new ArrayList<KSDeviceContact>();
        contacts.add(contact.getDeviceContact());
        api.addConnections(contacts);
        lockUiAndShowProgress();
    }

    /**
     * Refreshes both the list, for the selection mark, and the menu, for the Add enabled state.
     */
    public void addContact(KSRecipient contact) {
        selectedContacts.add(contact);
        adapter.notifyDataSetChanged();
        activity.invalidateOptionsMenu();
    }

    private boolean hasSelectedRecipients() {
        // False when nothing is selected or the list is not set.
        return selectedContacts != null && !selectedContacts.isEmpty();
    }

    private KSApiListener setupApiListener() {
        // Every callback unlocks the UI. Only a failure of addPeopleYouLove shows an alert, and
        // the failedContacts list from addConnections is not used.
        return new KSApiListener() {
            @Override
            public void addPeopleYouLoveSucceeded(ArrayList<KSUser> lovedOnes) {
                unlockUiAndHideProgress();

            }

            @Override
            public void addPeopleYouLoveFailed() {
                unlockUiAndHideProgress();
                Crouton.makeText(activity, getString(R.string.adding_people_you_love_unsuccessful), Crouton.STYLE_ALERT).show();
            }

            @Override
            public void addConnectionsSucceeded(List<KSDeviceContact> contacts,
                                                ArrayList<KSRecipient> failedContacts) {
                unlockUiAndHideProgress();
            }

            @Override
            public void addConnectionsFailed() {
                unlockUiAndHideProgress();
            }
        };
    }

    /**
     * A true lock takes the lock path; false takes the unlock path.
     */
    private void setUiLockAndProgress(boolean uiLocked) {
        boolean enabled = !uiLocked;
        toggleUiAndProgress(enabled);
    }

    private void toggleUiAndProgress(boolean enabled) {
        boolean unlock = enabled;
        if (unlock) {
            unlockUiAndHideProgress();
        } else {
            lockUiAndShowProgress();
        }
    }

    /**
     * Runs on the caller's thread. It sets the flag even with no activity, so the lock is still
     * saved and applied again later.
     */
    private void lockUiAndShowProgress() {

        uiLocked = true;
        if (addMenuItem != null) {
            addMenuItem.setVisible(false);
        }
        if (activity != null) {
            activity.setSupportProgressBarIndeterminateVisibility(true);
            activity.invalidateOptionsMenu();
        }
    }

    private void unlockUiAndHideProgress() {
        // When the fragment is not visible nothing changes: uiLocked stays true and is saved that
        // way.
        if (activity != null && isVisible()) {
            // Posted with runOnUiThread so the menu and spinner change on the main thread,
            // whatever thread calls the listener.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiLocked = false;
                    if (addMenuItem != null) {
                        addMenuItem.setVisible(true);
                    }
                    if (activity != null) {
                        activity.setSupportProgressBarIndeterminateVisibility(false);
                        activity.invalidateOptionsMenu();
                    }
                }
            });
        }
    }

}
