/*
 * Shows a review screen for a photo print order, built from the arguments bundle: the chosen
 * store, the photos or an album, the recipients and the silent user ids. onActivityCreated fills
 * the views, defaults to the store's first product and builds the photo grid. Each change of photo
 * selection, print size or coupon discount goes through updateProductDetails, which recounts the
 * selected photos, reprices the order and enables or disables the print button. Coupon codes come
 * back through onButtonClick and are checked by the KSApi listener, which sets the shared
 * discount. The print button starts KSMediaUploadService with the selected photos and swaps in the
 * upload progress screen.
 */
package com.welretec.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welretec.android.R;
import com.welretec.android.activities.KSWebViewActivity;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.data.KSSquareGridMediaItemAdapter;
import com.welretec.android.fragments.dialogs.KSCouponDialog;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;
import com.welretec.android.models.KSMediaItem;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.models.KSStore;
import com.welretec.android.models.KSStoreProduct;
import com.welretec.android.models.KSUser;
import com.welretec.android.services.KSMediaUploadService;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSBoldTextView;
import com.welretec.android.views.KSTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class KSPrintReviewFragment extends KSFragment implements KSButtonClick, View.OnClickListener
{
	private static final String TAG = "KSPrintReviewFragment";
	
    private ImageView storeImageView;
    private KSTextView sizeTextView;
    private KSBoldTextView photosSelTextView;
    private KSTextView costTextView;
    private KSBoldTextView recipientNameTextView;
    private KSTextView recipientEmailTextView;
    private KSTextView recipientPhoneTextView;
    private ImageView recipientProfilePic;
    private KSTextView couponCodeTextView;
    private GridView gridView;
    private KSTextView touTextView;
    
    /**
     * Set from the coupon dialog's done button and kept only while validation has not failed; when
     * non-null it is sent with the print order.
     */
    private String couponCode;
    /**
     * Whole-number percentage from the coupon response; 0 means no discount and is the value after
     * a failed validation.
     */
    private int percentageDiscount;
    private KSApi api;
    
    private DisplayImageOptions imgLoaderUserOptions;
    private RelativeLayout productSelLinearLayout;
    
    private KSStore selectedStore;
    private KSStoreProduct selectedStoreProduct;
    /**
     * Replaced by the "selectedMediaItems" argument in onActivityCreated, so it can become null;
     * the grid adapter and the selection count both read this same list.
     */
    private ArrayList<KSMediaItem> mediaItems = new ArrayList<KSMediaItem>();
    private ArrayList<KSRecipient> recipients = new ArrayList<KSRecipient>();
    /**
     * Passed through unchanged to the upload service and the progress screen.
     */
    private ArrayList<String> silentUserIds = new ArrayList<String>();
	private KSSquareGridMediaItemAdapter gridViewAdapter;
	private KSAlbum album;
	private MenuItem printMenuItem;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and the print menu item can be captured.
		setHasOptionsMenu(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.fragment_print_review, null);
		
       storeImageView = (ImageView)view.findViewById(R.id.print_review_store_picture);
       sizeTextView = (KSTextView)view.findViewById(R.id.print_review_product);
       photosSelTextView = (KSBoldTextView)view.findViewById(R.id.print_review_num_selected);
       costTextView = (KSTextView)view.findViewById(R.id.print_review_cost);
       recipientNameTextView = (KSBoldTextView)view.findViewById(R.id.print_review_recipient_name);
       recipientEmailTextView = (KSTextView)view.findViewById(R.id.print_review_recipient_email);
       recipientPhoneTextView = (KSTextView)view.findViewById(R.id.print_review_recipient_phone);
       recipientProfilePic = (ImageView)view.findViewById(R.id.print_review_recipient_picture);
       couponCodeTextView = (KSTextView)view.findViewById(R.id.print_review_coupon_code);
       touTextView = (KSTextView)view.findViewById(R.id.print_review_terms_of_use);
       gridView = (GridView)view.findViewById(R.id.print_review_gridview);
       productSelLinearLayout = (RelativeLayout)view.findViewById(R.id.print_review_product_container);

       // set onclick listeners
       couponCodeTextView.setOnClickListener(this);
       touTextView.setOnClickListener(this);
       productSelLinearLayout.setOnClickListener(this);
       
       return view;
    }
	
	@SuppressWarnings("unchecked")
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       
       mediaItems = getArguments().getParcelableArrayList("selectedMediaItems");
       recipients = getArguments().getParcelableArrayList("recipients");
       selectedStore = getArguments().getParcelable("store");
       album = getArguments().getParcelable("album");
       silentUserIds = getArguments().getStringArrayList("silentUserIds");
       
       // update views
       if (selectedStore != null)
       {
    	   // The store's first product is the default size until the user picks another from the
    	   // size context menu.
    	   selectedStoreProduct = (KSStoreProduct) selectedStore.getProducts().get(0);
	       storeImageView.setImageResource(selectedStore.getImageResourceId());
	       sizeTextView.setText(selectedStoreProduct.size);
	       
	       // if walgreens, then show a different message
	       if (selectedStore.getBrand() == KSStore.KSStoreBrand.KSStoreBrandWalgreens)
	       {
	    	   touTextView.setText(R.string.print_review_tou_and_privacy);
	       }
	       
	       // Pricing is refreshed only when there is something to print: either explicit media
	       // items or an album to expand.
	       if ((mediaItems != null && mediaItems.size() > 0) || album != null)
	       {
		       // if album is set but not media items, generate media items from album photos
	       	   if (album != null && mediaItems == null)
	       	   {
	       		   Log.d(TAG, "album size: " + album.getAlbumFiles().size());
	       		   mediaItems = new ArrayList<KSMediaItem>();
	       		   
	       		   for (KSAlbumFile albumFile : album.getAlbumFiles())
	       		   {
	       			   // exclude videos
	       			   if (!albumFile.getFile().isVideo())
	       			   {
		       			   // Each non-video album file is wrapped and preselected, so an album of
		       			   // 12 photos and 3 videos starts with 12 selected items.
		       			   KSMediaItem mediaItem = new KSMediaItem(albumFile);
		       			   mediaItem.setSelected(true);
		       			   mediaItems.add(mediaItem);
	       			   }
	       		   }
	       	   }
	       	   
	       	   if (mediaItems != null)
	       		   Log.d(TAG, "mediaItems size: " + mediaItems.size());

	           updateProductDetails();
	       }
       }
       
       Log.d(TAG, "recipients null? " + (recipients == null));
       // set recipient
       if (recipients != null && recipients.size() > 0)
       {
    	   Log.d(TAG, "recipients size: " + recipients.size());
    	   // Only the first recipient is displayed, though the whole list is sent with the order.
    	   KSUser user = recipients.get(0).getUser();
    	   recipientNameTextView.setText(user.getFullName());
			recipientEmailTextView.setText(user.getEmail());
	        	recipientPhoneTextView.setText(user.getMobileNumber());

	        	// set recipient profile picture
	        	imgLoaderUserOptions = new DisplayImageOptions.Builder()
			      .cacheInMemory()
			      .cacheOnDisc()
			      .showImageForEmptyUri(R.drawable.default_user_circle)
			      .showStubImage(R.drawable.default_user_circle)
			      .build();
			
				// Uses the Universal Image Loader options above: memory and disk caching, and the
				// default user circle while loading or when the URL is empty.
				ImageLoader.getInstance().displayImage(user.getProfilePic(), recipientProfilePic, imgLoaderUserOptions);
       }
       
       setupGridview();

       // The API client reports coupon results to the listener built below, which updates the
       // discount and the shown cost.
       api = new KSApi(setupApiListener(), getActivity(), null);
       
   	   // record analytics
   	   KSUtils.recordEvent(R.string.km_print_review, getActivity().getApplicationContext());
   }
	
	private void setupGridview() {
		// determine number of columns
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		
		// Orientation is inferred from the screen size rather than the configuration; a square
		// screen counts as landscape.
		boolean isPortrait = width < height;
		Resources r = getResources();
		if (isPortrait) {
			int numColumns = r.getInteger(R.integer.grid_columns_portrait);
			// Columns share the full screen width equally, e.g. 1080 px wide with 3 portrait
			// columns gives 360 px per column.
			gridView.setColumnWidth(width / numColumns);
			gridView.setNumColumns(numColumns);
		} else {
			int numColumns = r.getInteger(R.integer.grid_columns_landscape);
			gridView.setColumnWidth(width / numColumns);
			gridView.setNumColumns(numColumns);
		}
		
		// The adapter shares the mediaItems list, so toggling an item's selection here is what
		// getSelectedMediaItems and updateProductDetails later see.
		gridViewAdapter = new KSSquareGridMediaItemAdapter(getActivity(), R.layout.mediapicker_item, mediaItems);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "position of photo in gridview: " + position);
				
				// toggle selected state
				ImageView imageSelected = (ImageView)view.findViewById(R.id.mediapicker_item_overlay_selected);
				// The grid position indexes straight into mediaItems because the adapter was built
				// from that same list.
				KSMediaItem mediaItem = mediaItems.get(position);
				mediaItem.toggle();
				
				// The overlay is set directly on the tapped cell so the change shows at once,
				// without refreshing the adapter.
				if (mediaItem.isSelected())
					imageSelected.setVisibility(View.VISIBLE);
				else
					imageSelected.setVisibility(View.GONE);
				
				// update cost
				updateProductDetails();
			}

        });
        
        gridView.setAdapter(gridViewAdapter);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_print_to_store, menu);
		// Kept so updateProductDetails can enable or disable the print action view; it stays null
		// until the menu is created.
		printMenuItem = menu.findItem(R.id.menu_ab_item_print);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  
	  menu.setHeaderTitle(getActivity().getString(R.string.print_size_selection));	  
	  // One entry per product of the selected store, titled "size - $price"; the product id, cast
	  // to int, is the menu item id so the selection can be mapped back.
	  if (selectedStore.getProducts().size() > 0)
	  {
		  for (int i=0; i<selectedStore.getProducts().size(); i++)
		  {
			  KSStoreProduct storeProduct = (KSStoreProduct)selectedStore.getProducts().get(i);
			  String title = storeProduct.size + " - $" + storeProduct.price;
			  menu.add(0, (int)storeProduct.productId, 0, title);
		  }
	  }
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
	  // Looks the product up again by the int item id set in onCreateContextMenu, then reprices
	  // with the new size.
	  selectedStoreProduct = selectedStore.getProduct(menuItem.getItemId());
	  
	  sizeTextView.setText(selectedStoreProduct.size);
      
      updateProductDetails();
	  
	  return true;
	}
	
	/**
	 * Builds a new list on each call, holding only items whose selected flag is set, in grid
	 * order.
	 */
	private ArrayList<KSMediaItem> getSelectedMediaItems()
	{
		ArrayList<KSMediaItem> selectedItems = new ArrayList<KSMediaItem>();
		
		for (KSMediaItem item : mediaItems)
		{
			if (item.isSelected())
				selectedItems.add(item);
		}
		
		return selectedItems;
	}
	
	private void updateProductDetails()
	{
       // update cost and num selected
       int noSel = 0;
       // get num of selected photos
       if (mediaItems != null)
       {
           // A null list counts as zero selected, which leads to a zero cost and a disabled print
           // button.
           for (KSMediaItem item : mediaItems)
           {
        	   if (item.isSelected())
        		   noSel++;
           }
       }
       
       // update cost - if coupon code was used, then discount it
       double cost = selectedStoreProduct.price * noSel;
       // Only a positive discount changes the cost; the coupon label below also shows "(N% off)"
       // only in that case.
       if (percentageDiscount > 0)
    	   cost = cost - (percentageDiscount / 100.0f) * cost;

       // change coupon text
       if (percentageDiscount > 0)
    	   couponCodeTextView.setText(getActivity().getApplicationContext().getString(R.string.print_review_coupon_code) + " (" + percentageDiscount + "% off)");
       else
    	   couponCodeTextView.setText(getActivity().getApplicationContext().getString(R.string.print_review_coupon_code));
       
       // The number format follows the device locale and is fixed to exactly two decimals, so 2.9
       // shows as "2.90"; the "$" sign is prefixed by hand.
       NumberFormat formatter = NumberFormat.getNumberInstance();
       formatter.setMinimumFractionDigits(2);
       formatter.setMaximumFractionDigits(2);
       String dollarCost = " $" + formatter.format(cost);

       costTextView.setText(getActivity().getString(R.string.print_review_photos_cost) + dollarCost);
       photosSelTextView.setText(noSel + " " + getActivity().getString(R.string.print_review_photos_selected));
       
       // record analytics
       HashMap<String, String> params = new HashMap<String, String>();
       params.put("size", selectedStoreProduct.size);
       // This size event is sent on every recalculation, including photo toggles and coupon
       // results, not only when a size is picked.
       KSUtils.recordEvent(R.string.km_print_choose_size, getActivity().getApplicationContext(), params);
       
       // toggle print button
       try
       {
	       // No selected photos disables the print action view; if the menu does not exist yet,
	       // printMenuItem is null and the exception is swallowed, leaving the button as it is.
	       if (noSel == 0)
	       {
	    	   printMenuItem.getActionView().setEnabled(false);
	       }
	       else
	       {
	    	   printMenuItem.getActionView().setEnabled(true);
	       }
       }
       catch (Exception ex) {}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.print_review_product_container:
			{
				// Registering only for this one call lets a tap open the size menu; unregistering
				// afterwards stops long presses on the container from opening it.
				registerForContextMenu(v);
				getActivity().openContextMenu(v);
				unregisterForContextMenu(v);
				
				break;
			}
			case R.id.print_review_coupon_code:
			{
				// The dialog receives this fragment as its KSButtonClick, so its done button lands
				// in onButtonClick with the entered code in the view's tag.
				DialogFragment newFragment = new KSCouponDialog(this);
			    newFragment.show(getActivity().getSupportFragmentManager(), "coupon_dialog");
			    
			    // record analytics
		    	KSUtils.recordEvent(R.string.km_print_add_coupon, getActivity().getApplicationContext());
				
				break;
			}
			case R.id.print_review_terms_of_use:
			{
				// if this is a walgreens store, then show dialog to select which to show
				if (selectedStore.getBrand() == KSStore.KSStoreBrand.KSStoreBrandWalgreens)
				{
					Context context = getActivity().getApplicationContext();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		            builder.setTitle(getString(R.string.choose));
		            CharSequence choices[] = new CharSequence[] {context.getString(R.string.terms_of_use), context.getString(R.string.online_privacy_policy)};
		            
		            builder.setItems(choices, new DialogInterface.OnClickListener() {
		                @Override
						public void onClick(DialogInterface dialog, int which) {
	                        Intent intent = new Intent(getActivity().getApplicationContext(), KSWebViewActivity.class);
	                        // Index 0 is the terms of use entry in choices; any other index opens
	                        // the privacy policy.
	                        if (which == 0) {
	                            intent.putExtra("url", selectedStore.getTosUrl());
	                            intent.putExtra("title", getActivity().getString(R.string.terms_of_use));
	                        } else {
	                            intent.putExtra("url", selectedStore.getPrivacyUrl());
	                            intent.putExtra("title", getActivity().getString(R.string.online_privacy_policy));
	                        }
	                        startActivity(intent);
	                    }
		            });
		            
		            AlertDialog alertDialog = builder.create();

		            alertDialog.show();
				}
				else
				{
					Intent intent = new Intent(getActivity().getApplicationContext(), KSWebViewActivity.class);
					intent.putExtra("url", selectedStore.getTosUrl());
					intent.putExtra("title", getActivity().getString(R.string.terms_of_use));
					startActivity(intent);
				}
				
				break;
			}
		}
	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId())
		{
			// Print sends the order data to the upload service first, then shows progress; the
			// service and the progress screen each get their own list of the currently selected
			// items.
			case R.id.actionlayout_print:
			{
				// create upload service
				Intent intent = new Intent(getActivity().getApplicationContext(), KSMediaUploadService.class);
				
				// pass data into service via intent extras
				intent.putExtra("albumTitle", "");
				// Store and product ids are sent as strings; the album title is always empty here.
				intent.putExtra("printStoreId", String.valueOf(selectedStore.getStoreId()));
				intent.putExtra("printStoreProductId", String.valueOf(selectedStoreProduct.productId));
				// The coupon code goes along only if it was not cleared by a failed validation.
				if (couponCode != null) intent.putExtra("couponCode", couponCode);
				if (album != null) intent.putExtra("album", album);
				intent.putParcelableArrayListExtra("mediaItems", getSelectedMediaItems());
				intent.putParcelableArrayListExtra("recipients", recipients);
				intent.putStringArrayListExtra("silentUserIds", silentUserIds);
				
				// start upload service
				getActivity().startService(intent);
				
				// show progress screen
	        	Fragment fragment = new KSUploadProgressFragment();
	    		Bundle bundle = new Bundle();
	    		
	    		bundle.putParcelableArrayList("mediaItems", getSelectedMediaItems());
			    bundle.putParcelableArrayList("recipients", recipients);
			    bundle.putStringArrayList("silentUserIds", silentUserIds);
			    bundle.putBoolean("printing", true);
			    bundle.putString("storeName", String.valueOf(selectedStore.getCompany()));
			    if (album != null) bundle.putParcelable("album", album);
			    
			    fragment.setArguments(bundle);
	    	
			    // Replaces the whole activity content, with animations for both the forward
			    // transition and going back.
			    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		        ft.replace(android.R.id.content, fragment, "uploadprogress");
		        ft.commit();
				
				break;
			}
			// The coupon dialog puts the entered code in the button's tag; a null tag clears
			// couponCode and skips validation.
			case R.id.fragment_print_couponcode_button_done:
			{
				couponCode = (String) v.getTag();
				if (couponCode != null)
					api.validateCoupon(couponCode, selectedStore.getCompany(), selectedStoreProduct.productId, getSelectedMediaItems().size());
				break;
			}
		}
	}

	/**
	 * The print order callbacks are left empty; only coupon results change state here.
	 */
	public KSApiListener setupApiListener()
	{
		return new KSApiListener()
		{
			@Override
			public void createPrintOrderFailed() {}
			
	        @Override
			public void createPrintOrderSucceeded() {}
			
			@Override
			public void couponValidationSucceeded(JSONObject response) {
				// A response without "percentage_discount" changes nothing, keeping both the code
				// and any earlier discount.
				if (response != null && response.has("percentage_discount"))
				{
					try {
						percentageDiscount = response.getInt("percentage_discount");
						updateProductDetails();
					} catch (Exception e) {
						// If the value can't be read as an int, the code is dropped but the
						// previous discount stays.
						couponCode = null;
						e.printStackTrace();
					}
				}
			}

	        @Override
			public void couponValidationFailed() { 
	        	// The discount is reset and the cost and label recalculated before the code is
	        	// cleared, so the price shown matches an order with no coupon.
	        	percentageDiscount = 0;
	        	updateProductDetails();
	        	couponCode = null;
	        }
		};
	}
}
