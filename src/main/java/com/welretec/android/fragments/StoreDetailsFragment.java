/*
 * Shows the details of the store currently selected in AppState2 and lets the user confirm it.
 * onCreateView inflates or reuses one static layout, looks up its widgets and fills them through
 * bindStoreInfo, which also passes the store's coordinates to MapFragment. The apply button turns
 * the selected store into a fixed-order list of strings, hands it to AppState2.addProduct under
 * the store type and opens MediaSizeQuantityActivityFragment. The other controls go back, open the
 * dialer for the store's phone or toggle the MainActivity drawer. A store must be selected before
 * this fragment is shown, because every step reads it without a null check.
 */
package com.welretec.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.MainActivity;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.fragments.classes.MapFragment;
import com.welretec.android.fragments.classes.Store_Detail;

import java.util.ArrayList;
import java.util.List;

public class StoreDetailsFragment extends Fragment {


   private TextView callTitle;
   private TextView addressText;
   private TextView pickupTimeText;
   private TextView hourText;
   private ImageView callIcon;
   /**
    * Set in onAttach when the host is an Activity; the call button uses it for the package manager
    * lookup.
    */
   private Activity activity;

   /**
    * Static, so one view tree is shared by every instance of this fragment and outlives each of
    * them; onCreateView detaches it from any earlier parent before it is returned again.
    */
   private static View view;

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof Activity) {
         this.activity = (Activity) context;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // A view can have only one parent, so a tree still attached to an old container is removed
      // first; this matters when inflation below fails and the old tree is returned to a new
      // container.
      if (view != null)
      {
         ViewGroup parent = (ViewGroup) view.getParent();

         if (parent != null)
            parent.removeView(view);
      }

      // Each successful call replaces the static tree with a fresh one; on InflateException the
      // field keeps the earlier tree and the method continues with it.
      try
      {
         view = inflater.inflate(R.layout.fragment_store_information, container, false);
      }
      catch (InflateException e)
      {
         /* keep the previously inflated view */
      }

      Button applyButton = (Button) view.findViewById(R.id.store_info_apply_button);
      ImageView backButton = (ImageView) view.findViewById(R.id.store_info_back_button);
      RelativeLayout callLayout = (RelativeLayout) view.findViewById(R.id.store_information_call);
      ImageView accountButton = (ImageView) view.findViewById(R.id.store_info_drawer_button);

      callIcon = (ImageView) view.findViewById(R.id.store_information_call_icon);
      callTitle = (TextView) view.findViewById(R.id.store_information_call_title);
      addressText = (TextView) view.findViewById(R.id.store_information_address_text);
      hourText = (TextView) view.findViewById(R.id.store_information_hour_text);
      pickupTimeText = (TextView) view.findViewById(R.id.store_information_pickup_time_text);
      // Must run after the lookups above, because bindStoreInfo writes into the text fields they
      // assign.
      bindStoreInfo();

      applyButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Reset the addressSaved flag
            ShippingAddressFormFragment.addressSaved = false;

            // Retrieve the selected store
            Store_Detail.StoresBean store = AppState2.getInstance().getSelectedStore();

            // Place the store values in a List
            List<String> arguments = new ArrayList<>();
            // The list order is fixed: name, store number, type, email, street, city, state, zip,
            // phone, distance, promise time, latitude, longitude, opening and closing time, 15
            // entries in all; anything that reads it by position depends on this order.
            arguments.add(store.getName());
            arguments.add(store.getStoreNum());
            arguments.add(store.getStoreType());
            arguments.add(store.getEmailID());
            arguments.add(store.getStreetName());
            arguments.add(store.getCity());
            arguments.add(store.getState());
            arguments.add(store.getZip());
            arguments.add(store.getPhone());
            // Distance is the only non-string value and is converted here, so a distance of 2.5 is
            // stored as "2.5".
            arguments.add(String.valueOf(store.getDistance()));
            arguments.add(store.getPromiseTime());
            arguments.add(store.getCoords().getLatitude());
            arguments.add(store.getCoords().getLonigtude());
            // Only the first timings entry is used; when timings is null both time slots get empty
            // strings, so the list still has 15 entries.
            arguments.add(store.getTimings() != null ? store.getTimings().get(0).getOpen() : "");
            arguments.add(store.getTimings() != null ? store.getTimings().get(0).getClose() : "");

            // Add the store values to the app state, keyed by the store type
            AppState2.getInstance().addProduct(store.getStoreType(), arguments);

            MediaSizeQuantityActivityFragment MSQAFrag = new MediaSizeQuantityActivityFragment();
            // The transaction is named and added to the back stack, so back navigation from the
            // next screen returns to these store details.
            getFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame, MSQAFrag).addToBackStack("MediaSizeQuantityActivityFragment").commit();
         }
      } );

      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Pops synchronously, returning to whatever transaction opened this fragment, for
            // example the store list in StoresListFragment.
            getFragmentManager().popBackStackImmediate();
         }
      });

      callLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The phone is appended to the tel: scheme unchanged, so a phone of 5551234 gives
            // tel:5551234; ACTION_DIAL opens the dialer with the number filled in and does not
            // place the call.
            Uri number = Uri.parse("tel:" + AppState2.getInstance().getSelectedStore().getPhone());
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            // resolveActivity returns null when no installed app handles the intent; the click
            // then does nothing, so no ActivityNotFoundException is raised.
            if (callIntent.resolveActivity(activity.getPackageManager()) != null) {
               startActivity(Intent.createChooser(callIntent, "Choose to make a call"));
            }
         }
      });

      accountButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The cast requires the host to be MainActivity, which owns the drawer being toggled.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.toggleDrawer();
         }
      });

      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   private void bindStoreInfo() {
      // Every value is read again from AppState2's selected store, so the screen shows whichever
      // store is selected at the moment this runs.
      callTitle.setText("Call Store " + AppState2.getInstance().getSelectedStore().getPhone());

      // Builds four lines: the type label, the street, then city and state joined by a comma and
      // state and zip by a space, for example "Chicago, IL 60601".
      String address = getStoreTypeLabel(AppState2.getInstance().getSelectedStore().getStoreType()) + "\n"
            + AppState2.getInstance().getSelectedStore().getStreetName() + "\n"
            + AppState2.getInstance().getSelectedStore().getCity() + ", "
            + AppState2.getInstance().getSelectedStore().getState() + " "
            + AppState2.getInstance().getSelectedStore().getZip();
      addressText.setText(address);
      // Null timings show the fallback text; otherwise the first entry gives "open - close", for
      // example "9:00 AM - 9:00 PM".
      if(AppState2.getInstance().getSelectedStore().getTimings() != null) {
         String timing = AppState2.getInstance().getSelectedStore().getTimings().get(0).getOpen() + " - "
               + AppState2.getInstance().getSelectedStore().getTimings().get(0).getClose();
         hourText.setText(timing);
      }else{
         hourText.setText("No Information available");
      }
      pickupTimeText.setText(AppState2.getInstance().getSelectedStore().getPromiseTime());

      // The coordinates are held as strings and parsed here; a value that is not a decimal number
      // makes Double.parseDouble throw NumberFormatException.
      MapFragment.SetStoreLocation(Double.parseDouble(AppState2.getInstance().getSelectedStore().getCoords().getLatitude()), Double.parseDouble(AppState2.getInstance().getSelectedStore().getCoords().getLonigtude()));

   }

   /**
    * Maps the store type code to a display label from string resources; the match is exact and
    * case-sensitive, and any other code falls back to R.string.store_address.
    */
   private String getStoreTypeLabel(String storeType){
      switch(storeType){
         case "WAG":
            return getResources().getString(R.string.WAG);
         case "DR":
            return getResources().getString(R.string.DR);
         case "cvs-USA":
            return getResources().getString(R.string.CVS);
         case "WAL":
            return getResources().getString(R.string.WAL);
         default:
            return getResources().getString(R.string.store_address);

      }
   }
}
