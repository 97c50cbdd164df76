/*
 * Runs the account sign-up screen. It collects name, email, phone and password, prefills them from
 * device accounts and contacts, lets the user pick or shoot a profile picture, and sends the
 * signup through KSApi. The email comes from a spinner of device account emails, or from a free
 * text field after the final other entry is chosen or when no account email exists. Text watchers
 * keep fieldsFull in step with the next action, and focus listeners and the spinner fill blank
 * fields from contacts. verifyFieldsThenSignUp validates the input and locks the UI before the
 * request, and the listener from setupApiListener unlocks it on each signup or Facebook validation
 * reply, while onSaveInstanceState and onActivityCreated carry field values and flags across
 * recreation.
 */
package com.welretec.android.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.interfaces.KSTwoItemListDialogCallback;
import com.welretec.android.models.KSUser;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSPrefs;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.Crouton;
import com.welretec.android.views.KSEditText;
import com.welretec.android.views.KSTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements KSButtonClick for the next action and the camera button, and
 * KSTwoItemListDialogCallback for a two-choice picture dialog.
 */
@SuppressWarnings("unused")
public class KSSignupFragment extends KSFragment implements KSButtonClick, KSTwoItemListDialogCallback {

	//>> Constants
	//====================================================
	
	private static final String TAG = "KSSignupFragment";
	/**
	 * Request code passed to startActivityForResult by startPhotoPickIntent; onActivityResult
	 * switches on it to read the picked image's content Uri.
	 */
	private static final int PICK_PICTURE = 1001;
	/**
	 * Request code for the camera intent; its result carries the photo as a Bitmap in the "data"
	 * extra rather than as a Uri.
	 */
	private static final int CAPTURE_PICTURE = 1002;
	
	//>> Member Variables
	//====================================================

	private SherlockFragmentActivity activity;
	/**
	 * Application context of the host activity, kept so the API listener can reach KSPrefs.
	 */
	private Context context;
	/**
	 * Created in onActivityCreated with the listener from setupApiListener; every signup call goes
	 * through it.
	 */
	private KSApi api;
	
	private ImageView pictureButton;
	private KSEditText nameField;
	private KSEditText emailField;
	private KSEditText phoneField;
	private KSEditText passwordField;
	private Spinner emailSpinner;
	/**
	 * Last picture shown on pictureButton; setUserPicture only replaces it with a non-null bitmap,
	 * so the previous one stays when a pick yields nothing.
	 */
	private Bitmap userPicture;
	/**
	 * Null until onCreateOptionsMenu runs, so setFieldsFull and the lock methods check it before
	 * use.
	 */
	private MenuItem nextMenuItem;
	
	/**
	 * Set once the user picks or shoots a picture, after which contact photos found for an email
	 * no longer overwrite it.
	 */
	private boolean customPicture;
	/**
	 * True from the moment a signup request is sent until a listener reply unlocks; it decides
	 * whether the next item is shown when the menu is rebuilt, and it is saved with the instance
	 * state.
	 */
	private boolean uiLocked;
	/**
	 * Whether every required field currently holds enough input; it mirrors the enabled state of
	 * the next action view.
	 */
	private boolean fieldsFull;
	/**
	 * Passed to api.signup; true only while the email comes from the spinner of device account
	 * emails, and set false once the free text field is used.
	 */
	private boolean isEmailPreverified;
	
	//>> View Controller Lifecycle Methods
	//====================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the next item can be shown.
		setHasOptionsMenu(true);
		// Kept across a rotation, so a pending request's answer reaches the screen it locked.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.fragment_signup, container, false);
        
        KSTextView tosText = (KSTextView) v.findViewById(R.id.fragment_signup_text_tos);
        // Lets links inside the terms text be tapped.
        tosText.setMovementMethod(LinkMovementMethod.getInstance());
        pictureButton = (ImageView) v.findViewById(R.id.fragment_signup_camera_button);
        nameField = (KSEditText) v.findViewById(R.id.fragment_signup_field_name);
        emailField = (KSEditText) v.findViewById(R.id.fragment_signup_field_email);
        phoneField = (KSEditText) v.findViewById(R.id.fragment_signup_field_phone);
        passwordField = (KSEditText) v.findViewById(R.id.fragment_signup_field_password);
        emailSpinner = (Spinner) v.findViewById(R.id.fragment_signup_field_email_spinner);
        
        // Hide phone number field if not a phone
        if (!KSUtils.isPhone(this.getActivity().getApplicationContext())) {
        	
        	phoneField.setVisibility(View.GONE);
        }
        
        return v;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// The host must be a SherlockFragmentActivity; any other activity fails this cast.
		activity = (SherlockFragmentActivity) this.getSherlockActivity();
		context = activity.getApplicationContext();
		
		// The listener is built here so its callbacks capture this fragment's fields; the third
		// argument is passed as null.
		api = new KSApi(setupApiListener(), activity.getApplicationContext(), null);
       
        ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        
        
		// Leaves an action bar with logo, title and custom view hidden and a plain background, so
		// only the menu items remain.
		actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.white));
        // Order matters: the spinner must be set up before the listeners and before
        // moveToEmptyField, since both read whether the spinner or the email field is shown.
        setupEmailSpinner();
        setFocusChangedListeners();
        setTextChangedListeners();
        
        moveToEmptyField();
        
        if (savedInstanceState == null) {
        	
	        // setupEmailSpinner already showed the free field when the device has no account email.
	        isEmailPreverified = emailField.getVisibility() != View.VISIBLE;
	        uiLocked = false;
	        fieldsFull = false;
	        customPicture = false;
        } else {
        	
        	// Restore path: values written by onSaveInstanceState are read back under the same
        	// keys.
        	isEmailPreverified = savedInstanceState.getBoolean("preverified");
        	uiLocked = savedInstanceState.getBoolean("uiLocked", false);
        	fieldsFull = savedInstanceState.getBoolean("fieldsFull", false);
        	customPicture = savedInstanceState.getBoolean("customPicture", false);
        	
        	// When the spinner was shown, only its selected position was saved, and selecting it
        	// can run onItemSelected again, which may refill name, phone and picture from
        	// contacts.
        	if (savedInstanceState.getBoolean("spinnerShown") == true) {
        		
        		int index = savedInstanceState.getInt("spinnerSelection");
        		emailSpinner.setSelection(index);
        	} else {
        		
        		// Otherwise the free field is shown again with its saved text, just as after
        		// choosing the other entry.
        		emailSpinner.setVisibility(View.GONE);
        		emailField.setVisibility(View.VISIBLE);
        		emailField.setText(savedInstanceState.getString("email"));
        	}
        	
        	nameField.setText(savedInstanceState.getString("name"));
        	phoneField.setText(savedInstanceState.getString("phone"));
        	passwordField.setText(savedInstanceState.getString("password"));
        	
        	Bitmap bmp = (Bitmap) savedInstanceState.getParcelable("picture");
        	// A null picture is ignored by setUserPicture, so the camera image from the layout
        	// stays.
        	setUserPicture(bmp);
        }
        
        // Reapplies the lock and the next item's enabled state after a restore; on a fresh start
        // both flags are false.
        setUiLockAndProgress(uiLocked);
        setFieldsFull(fieldsFull);
        // Counted each time the activity is created around this fragment, including after
        // recreation.
        KSUtils.recordEvent(R.string.km_sign_up_viewed, this.getActivity().getApplicationContext());
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putBoolean("preverified", isEmailPreverified);
		outState.putBoolean("uiLocked", uiLocked);
		outState.putBoolean("fieldsFull", fieldsFull);
		outState.putBoolean("customPicture", customPicture);
		
		// The key written here decides which branch onActivityCreated takes: the spinner position
		// or the typed email text.
		if (emailSpinner.isShown()) {
			
			outState.putBoolean("spinnerShown", true);
			outState.putInt("spinnerSelection", emailSpinner.getSelectedItemPosition());
		} else {
			
			outState.putBoolean("spinnerShown", false);
			outState.putString("email", emailField.getText().toString());
		}
		
		outState.putString("name", nameField.getText().toString());
		outState.putString("phone", phoneField.getText().toString());
		outState.putString("password", passwordField.getText().toString());
		// Bitmap saved as a Parcelable; null when no picture was set.
		outState.putParcelable("picture", userPicture);
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		 
	    inflater.inflate(R.menu.fragment_signup, menu);
	    nextMenuItem = menu.findItem(R.id.menu_ab_item_next);
	    
	    // The menu is rebuilt after recreation, so the next item's visibility is derived from
	    // uiLocked rather than kept on the item.
	    if (uiLocked) {
	    	
	    	nextMenuItem.setVisible(false);
	    } else {
	    	
	    	nextMenuItem.setVisible(true);
	    }
	}
	
	//>> KSButtonClick
	//====================================================
	
	public void onButtonClick(View v) {
		
		KSLog.i(TAG, "onButtonClick for view = " + v.getId());

		switch (v.getId()) {
		
			// Next action: records the event, then validates and sends only when a network is
			// available; otherwise it shows an alert.
			case R.id.actionlayout_next:
				
		    	KSUtils.recordEvent(R.string.km_sign_up, this.getActivity().getApplicationContext());
				if (KSUtils.isNetworkAvailable(activity.getApplicationContext())) {
				
					verifyFieldsThenSignUp();
				} else {
				
					Crouton.makeText(activity, activity.getString(R.string.need_active_connection_to_continue), Crouton.STYLE_ALERT).show();
				}
				break;
			case R.id.fragment_signup_camera_button:
				
				// The camera button opens the gallery picker; the capture path is reached only
				// through onItem2Click.
				startPhotoPickIntent();
				break;
		}
	}
	
	
	//>> Update UI
	//====================================================
	
	private void setUserPicture(Bitmap bitmap) {
		
		// Null bitmaps are dropped, so a failed pick or a missing contact photo keeps the current
		// picture; pictureButton may be null before onCreateView.
		if (bitmap != null) {
			
			userPicture = bitmap;
			
			if (pictureButton != null) {
				
				pictureButton.setImageBitmap(bitmap);
			}
		}
	}
	
	
	//>> Logic
	//====================================================
		
	private void setTextChangedListeners() {
		
		// Each watcher re-checks every field, because any one of them can make the form complete
		// or incomplete. The rule is: name non-empty, phone non-empty unless the device is not a
		// phone, password of at least six characters, and an email either chosen in the spinner or
		// typed in the field. Example: name "Ada Lovelace", password "abc123", spinner shown, on a
		// phone with an empty phone field gives false.
		nameField.addTextChangedListener(new TextWatcher() {
			
            @Override
            public void afterTextChanged(Editable s) {
            	
            	// Password length > 5 means at least six characters, so "abc12" (five) keeps the
            	// form incomplete.
            	if (s.length() > 0 &&
            		(phoneField.getText().length() > 0 || !KSUtils.isPhone(getActivity().getApplicationContext())) &&
            		passwordField.getText().length() > 5) {
            		
            		// A shown spinner counts as a chosen email; only the free field is checked for
            		// text.
            		if (emailSpinner.isShown()) {
            			
            			setFieldsFull(true);
            		} else {
            			
            			if (emailField.getText().length() > 0) {
                			
                			setFieldsFull(true);
                		} else {
                			
                			setFieldsFull(false);
                		}
            		}
            	} else {
            		
            		setFieldsFull(false);
            	}
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}

			@Override
			public void onTextChanged(
					CharSequence s, int start, int before, int count) {
				
			} 
		});
		
		emailField.addTextChangedListener(new TextWatcher() {
			
            @Override
            public void afterTextChanged(Editable s) {
            	
            	// Typing here means the free field is visible, so no spinner check is made.
            	if (s.length() > 0 &&
            		nameField.getText().length() > 0 &&
            		(phoneField.getText().length() > 0 || !KSUtils.isPhone(getActivity().getApplicationContext())) &&
            		passwordField.getText().length() > 5) {
            		
            		setFieldsFull(true);
            	} else {
            		
            		setFieldsFull(false);
            	}
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}

			@Override
			public void onTextChanged(
					CharSequence s, int start, int before, int count) {
				
			} 
		});
		
		phoneField.addTextChangedListener(new TextWatcher() {
			
            @Override
            public void afterTextChanged(Editable s) {
            	
            	// Unlike the other watchers, this one requires phone text without the exception
            	// for devices where KSUtils.isPhone is false.
            	if (s.length() > 0 &&
            		nameField.getText().length() > 0 &&
            		passwordField.getText().length() > 5) {
            		
            		if (emailSpinner.isShown()) {
            			
            			setFieldsFull(true);
            		} else {
            			
            			if (emailField.getText().length() > 0) {
                			
                			setFieldsFull(true);
                		} else {
                			
                			setFieldsFull(false);
                		}
            		}
            	} else {
            		
            		setFieldsFull(false);
            	}
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}

			@Override
			public void onTextChanged(
					CharSequence s, int start, int before, int count) {
				
			} 
		});
		
		passwordField.addTextChangedListener(new TextWatcher() {
			
            @Override
            public void afterTextChanged(Editable s) {
            	
            	if (s.length() > 5 &&
            		nameField.getText().length() > 0 &&
            		(phoneField.getText().length() > 0 || !KSUtils.isPhone(getActivity().getApplicationContext()))) {
            		
            		if (emailSpinner.isShown()) {
            			
            			setFieldsFull(true);
            		} else {
            			
            			if (emailField.getText().length() > 0) {
                			
                			setFieldsFull(true);
                		} else {
                			
                			setFieldsFull(false);
                		}
            		}
            	} else {
            		
            		setFieldsFull(false);
            	}
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}

			@Override
			public void onTextChanged(
					CharSequence s, int start, int before, int count) {
				
			} 
		});	
	}
	
	private void setFocusChangedListeners() {
		
		// Name focus changes need no handling; the listener is empty.
		nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
			}
		});
			
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					// On leaving a non-empty email field, contact data for that email fills
					// fields. The name is set only when the name field is empty, the phone is
					// always replaced, and the photo is used only when the user has not chosen
					// one.
					if (!hasFocus && emailField.length() > 0) {
						
						HashMap<String, Object> userInfo = KSUtils.getContactInfoWithEmail(activity.getApplicationContext(), emailField.getText().toString());
						
						if (userInfo != null) {
							
							if (userInfo.containsKey("name")) {
								
								String name = (String) userInfo.get("name");
								if (name != null && name.length() > 0 && nameField.length() == 0) {
									
									nameField.setText(name);
								}
							}
							
							if (userInfo.containsKey("phone")) {
								
								String phone = (String) userInfo.get("phone");
								// A valid number is rewritten in E.164 form before it is shown;
								// otherwise the contact's text is shown as is.
								if (KSUtils.isValidPhone(phone)) {
									phone = KSUtils.formatE164(phone);
									phoneField.setText(phone);
								} else {
									phoneField.setText(phone);
								}
							}
							
							if (userInfo.containsKey("photo") && !customPicture) {
								
								setUserPicture((Bitmap) userInfo.get("photo"));
							}
						}
					}
				}
		});
			
		phoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// On leaving the phone field, its text is normalized to E.164 when valid. The
				// normalized text is then used to look up a contact name for an empty name field.
				if (!hasFocus && phoneField.length() > 0) {
					
					String phone = phoneField.getText().toString();
					if (KSUtils.isValidPhone(phone)) {
						phone = KSUtils.formatE164(phone);
						phoneField.setText(phone);
					}
					
					HashMap<String, String> userInfo = KSUtils.getContactInfoWithNumber(activity, phoneField.getText().toString());
					
					if (userInfo != null) {
						
						if (userInfo.containsKey("name")) {
							
							String name = (String) userInfo.get("name");
							if (name != null && name.length() > 0 && nameField.length() == 0) {
								
								nameField.setText(name);
							}
						}
					}		
				}
			}
		});
	}
	

	/**
	 * Moves focus to the first empty field in the order name, email (only while the free field is
	 * shown), phone, password; when all of them are filled, focus stays where it is.
	 */
	private void moveToEmptyField() {
				
		if (nameField.length() > 0) {
			
			if (emailField.isShown()) {
				
				if (emailField.length() > 0) {
					
					// The phone is skipped on devices where KSUtils.isPhone is false, going
					// straight to the password check.
					if (phoneField.length() <= 0 && KSUtils.isPhone(getActivity().getApplicationContext())) {
						
						if (KSUtils.isPhone(getActivity().getApplicationContext())) {
							
							phoneField.requestFocus();
						} else {
							
							passwordField.requestFocus();
						}
					} else if (passwordField.length() <= 0) {
						
						passwordField.requestFocus();
					}
				} else {
					
					emailField.requestFocus();
				}
				
			} else {
				
				// With the spinner in use, the email needs no focus and the phone field is
				// considered next.
				if (phoneField.length() > 0) {
					
					if (passwordField.length() <= 0) {
						
						passwordField.requestFocus();
					}
				} else {
					
					phoneField.requestFocus();
				}
			}
		} else {
			
			nameField.requestFocus();
		}
	}	
	
	/**
	 * Builds the email choices from the device's accounts. Each account name matching the platform
	 * email pattern is added once, in account order, and a final other entry lets the user type a
	 * different address. Example: two accounts with the same email plus one whose name is not an
	 * email give two items, that email and other. With no matching account, the spinner is hidden
	 * and the free field shown instead.
	 */
	private void setupEmailSpinner() {
		
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		ArrayList<String> accountEmails = new ArrayList<String>();
		
		Account[] accounts = AccountManager.get(activity.getApplicationContext()).getAccounts();
		for (Account account : accounts) {
		
			if (emailPattern.matcher(account.name).matches()) {
				
				if (!accountEmails.contains(account.name)) {
					
					accountEmails.add(account.name);
				}
			}
		}
		
		if (accountEmails.size() > 0) {
			
			accountEmails.add(this.getString(R.string.other));
		} else {
			
			emailSpinner.setVisibility(View.GONE);
			emailField.setVisibility(View.VISIBLE);
			moveToEmptyField();
			isEmailPreverified = false;
		}	
		
		// The selected view gets the medium typeface and no padding; dropdown rows get the regular
		// typeface and the form text colour.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity.getApplicationContext(), R.layout.spinner_list_item, accountEmails) {
			
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
				
	            TextView v = (TextView) super.getView(position, convertView, parent);
	            KSUtils.setMediumCustomTypefaceOnTextView(activity.getApplicationContext(), v);
	            v.setPadding(0, 0, 0, 0);
	           
	            return v;
	        }
			
			@Override
		    public View getDropDownView(int position, View convertView, ViewGroup parent) {
				
		        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
		        KSUtils.setCustomTypefaceOnTextView(activity.getApplicationContext(), v);
		        v.setTextColor(getResources().getColorStateList(R.color.spinner_form_text));  
		        return v;
		    }
		};

		emailSpinner.setAdapter(adapter);   
		emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {  
				
				// Choosing the other entry swaps to the free field and drops preverification. Any
				// account email prefills from contacts much like the email focus listener, except
				// that the name is set whenever the name field is empty, without checking its own
				// length.
				String item = parent.getItemAtPosition(pos).toString();
				
				if (item.equals(getString(R.string.other))) {
					
					emailSpinner.setVisibility(View.GONE);
					emailField.setVisibility(View.VISIBLE);
					moveToEmptyField();
					isEmailPreverified = false;
				} else {
				
					HashMap<String, Object> userInfo = KSUtils.getContactInfoWithEmail(activity.getApplicationContext(), item);
					
					if (userInfo != null) {
						
						if (userInfo.containsKey("name")) {
							
							String name = (String) userInfo.get("name");
							if (nameField.length() == 0) {
								
								nameField.setText(name);
							}
						}
						
						if (userInfo.containsKey("phone")) {
							
							String phone = (String) userInfo.get("phone");
							if (KSUtils.isValidPhone(phone)) {
								phone = KSUtils.formatE164(phone);
								phoneField.setText(phone);
							} else {
								phoneField.setText(phone);
							}
						}
						
						if (userInfo.containsKey("photo") && !customPicture) {
							
							setUserPicture((Bitmap) userInfo.get("photo"));
						}
					}
							
					// Called after the prefill, so focus skips fields that were just filled.
					moveToEmptyField();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

				moveToEmptyField();	
			}		
		});
	}
	
	/**
	 * Validates in order: phone, then name and email, then password. It shows one alert and stops
	 * at the first failure; on success it locks the UI and calls api.signup. The name is split on
	 * single spaces and only its first two parts are sent, e.g. "Ada Lovelace" gives first name
	 * Ada and last name Lovelace.
	 */
	private void verifyFieldsThenSignUp() {
		
		String name = nameField.getText().toString();
		String[] nameParts = name.split(" ");
		String email = null;
		String password = passwordField.getText().toString();
		String phoneNumber = phoneField.getText().toString();
		String phoneNumberE164 = null;
		String countryCode = null;
		
		
		// Get email from spinner or field
		if (!emailField.isShown()) {
			
			// When the free field is hidden, the spinner's selected item supplies the email.
			email = emailSpinner.getSelectedItem().toString();
		} else {
			
			email = emailField.getText().toString();
		}
		
		// Verify phone number if there is a phone number field
		if (KSUtils.isPhone(getActivity().getApplicationContext())) {
			
			// A phone is required only on devices where KSUtils.isPhone is true; elsewhere
			// countryCode and phoneNumberE164 stay null and are sent as null.
			if (phoneNumber == null || phoneNumber.length() == 0 || !KSUtils.isValidPhone(phoneNumber)) {
				
				Crouton.makeText(activity, activity.getString(R.string.your_country_code_and_number_must_be_valid), Crouton.STYLE_ALERT).show();
				return;
			}
			
			phoneNumberE164 = KSUtils.formatE164(phoneNumber);
			countryCode = KSUtils.getCountryCode(phoneNumber);
														
			// Both derived values must be present even after isValidPhone has passed.
			if (phoneNumberE164 == null || countryCode == null) {
				
				Crouton.makeText(activity, activity.getString(R.string.your_country_code_and_number_must_be_valid), Crouton.STYLE_ALERT).show();
				return;
			}
		}
		
		// Needs two or more space-separated parts plus an email matching the platform pattern; the
		// password then needs at least six characters.
		if (nameParts.length > 1 && (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
			
			if (password != null && password.length() > 5) {
				
				lockUiAndShowProgress();
				String firstName = nameParts[0];
				String lastName = nameParts[1];
				api.signup(firstName, lastName, email, countryCode, phoneNumberE164, password, isEmailPreverified, null);
			} else {
				
				Crouton.makeText(activity, activity.getString(R.string.password_must_be_six_char), Crouton.STYLE_ALERT).show();
			}
		} else if (nameParts.length == 1 && nameParts[0].length() > 0 && "zh".equals(Locale.getDefault().getLanguage()) && (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
			
			if (password != null && password.length() > 5) {
				
				lockUiAndShowProgress();
				String zhLastName = nameParts[0].substring(0, 1);
				String zhFirstName = nameParts[0].substring(1);
				if (KSUtils.isNetworkAvailable(this.getActivity().getApplicationContext())) {
					
					api.signup(zhFirstName, zhLastName, email, countryCode, phoneNumberE164, password, isEmailPreverified, null);
				} else {
					
					KSUtils.showNoNetworkAlert(this.getActivity().getApplicationContext());
				}
			} else {
				
				Crouton.makeText(activity, activity.getString(R.string.password_must_be_six_char), Crouton.STYLE_ALERT).show();
			}
		} else {
			
			Crouton.makeText(activity, activity.getString(R.string.full_name_valid_email), Crouton.STYLE_ALERT).show();
		}
	}
	
	
	//>> Intent Handling
	//====================================================
		
	private void startPhotoPickIntent() {
		
		// ACTION_PICK with an image type, wrapped in a chooser; the result returns to
		// onActivityResult under PICK_PICTURE.
		Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        this.startActivityForResult(Intent.createChooser(intent, getString(R.string.select_your_picture)), PICK_PICTURE);
	}
	
	private void startPhotoCaptureIntent()
    {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        this.startActivityForResult(Intent.createChooser(intent, getString(R.string.take_a_new_picture)), CAPTURE_PICTURE);
    } 
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
	        case PICK_PICTURE:
	        {
	            // A picked image is used only when the picture button exists. A failed thumbnail
	            // leaves the existing picture, or restores the camera image when there is none.
	            if (resultCode == Activity.RESULT_OK && pictureButton != null)
	            {
	                // data.getData() is the picked image's content Uri, which KSUtils reduces to a
	                // thumbnail.
	                Bitmap thumbnail = KSUtils.getThumbnailFromImageContentUri(activity.getContentResolver(), data.getData());
	                
	                if (thumbnail != null)
	                {
	                    setUserPicture(thumbnail);
	                    customPicture = true;
	                } else if (userPicture != null) {
	                	
	                	 pictureButton.setImageBitmap(userPicture);                               	                	
	                } else {                	
                    
	                    pictureButton.setImageDrawable(getResources().getDrawable(R.drawable.signup_camera));
	                }                         
	            }
	            
	            break;
	        }
	        case CAPTURE_PICTURE:
	        {
	            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
	            {
	                // Camera apps return a small preview bitmap in the "data" extra when no output
	                // Uri is given.
	                Bitmap photo = (Bitmap) data.getExtras().get("data");
	                
	                if (photo != null)
	                {
	                    setUserPicture(photo);
	                    customPicture = true;
	                }
	            }
	            
	            break;
	        }
        }
    }
	
    
    //>> UI
    //====================================================
	private void setFieldsFull(boolean isFull)
	{
		// Stored so the state survives recreation even when the menu item does not exist yet.
		fieldsFull = isFull;
		
		// The enabled flag goes on the item's action view, so the menu must define one for this
		// item.
		if (nextMenuItem != null)
			nextMenuItem.getActionView().setEnabled(fieldsFull);
	}
	
	/**
	 * Maps a lock flag to the toggle, e.g. false leads to unlockUiAndHideProgress.
	 */
	private void setUiLockAndProgress(boolean isLocked) {
		
		toggleUiAndProgress(!isLocked);
	}
	
	private void toggleUiAndProgress(boolean isUnlocked) {
		
		if (isUnlocked) {
			
			unlockUiAndHideProgress();
		} else {
			lockUiAndShowProgress();
		}
	}
	
	/**
	 * Runs on the calling thread. It marks uiLocked, disables each view that exists, hides the
	 * next item and shows the indeterminate progress in the action bar.
	 */
	private void lockUiAndShowProgress() {
		
		uiLocked = true;
		if (pictureButton != null) {
			
			pictureButton.setEnabled(false);
		}
		
		if (nameField != null) {
			
			nameField.setEnabled(false);
		}
		
		if (emailField != null) {
			
			emailField.setEnabled(false);
		}
		
		if (phoneField != null) {
			
			phoneField.setEnabled(false);
		}
		
		if (passwordField != null) {
			
			passwordField.setEnabled(false);
		}
		
		if (nextMenuItem != null) {
			
			nextMenuItem.setVisible(false);
		}
		
		if (activity != null) {
			
			activity.setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	private void unlockUiAndHideProgress() {
		
		// Does nothing unless the fragment is visible, leaving uiLocked and the views as they are.
		// runOnUiThread runs the block at once on the UI thread and posts it otherwise.
		if (activity != null && this.isVisible()) {
			
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					uiLocked = false;
					if (pictureButton != null) {
						
						pictureButton.setEnabled(true);
					}
					
					if (nameField != null) {
						
						nameField.setEnabled(true);
					}
					
					if (emailField != null) {
						
						emailField.setEnabled(true);
					}
					
					if (phoneField != null) {
						
						phoneField.setEnabled(true);
					}
					
					if (passwordField != null) {
						
						passwordField.setEnabled(true);
					}
					
					if (nextMenuItem != null) {
						
						nextMenuItem.setVisible(true);
					}
					
					if (activity != null) {
						
						activity.setSupportProgressBarIndeterminateVisibility(false);
					}
				}
			});
		}	
	}
	
	
	//>> Protocol Listener
	//====================================================
	public KSApiListener setupApiListener() {
				
		// Every signup and Facebook validation reply first unlocks the UI and records an analytics
		// event. Successes set up default preferences and hand off to the onboarding route;
		// failures show an alert with a fixed message or the server's message.
		return new KSApiListener() {
			
			public void signupRequestSucceeded(KSUser user) {
				
				unlockUiAndHideProgress();
				KSUtils.recordEvent(R.string.km_sign_up, getActivity().getApplicationContext());
				KSPrefs.getInstance(context).setupDefaults();
				KSUtils.routeUserToOnboardingStep(getActivity());
			}
			
			public void signupRequestFailed() {
				
				unlockUiAndHideProgress();
				KSUtils.recordEvent(R.string.km_sign_up_failed, getActivity().getApplicationContext());
				Crouton.makeText(activity, 
						activity.getString(R.string.problem_creating_account), Crouton.STYLE_ALERT).show();
			}
			
			public void signupRequestFailedWithMessage(String errorMessage) {

				unlockUiAndHideProgress();
				KSUtils.recordEvent(R.string.km_sign_up_failed, getActivity().getApplicationContext());
				Crouton.makeText(activity, errorMessage, Crouton.STYLE_ALERT).show();
			}
			
			public void validateFacebookRequestSucceeded() {
				
				KSUtils.recordEvent(R.string.km_log_in_facebook, getActivity().getApplicationContext());
				unlockUiAndHideProgress();
				KSUtils.setupDefaultPreferences(activity.getApplicationContext());
				KSUtils.routeUserToOnboardingStep(getActivity());
			}
			
			public void validateFacebookRequestFailed() {
				
				unlockUiAndHideProgress();
				KSUtils.recordEvent(R.string.km_log_in_failed, getActivity().getApplicationContext());
				Crouton.makeText(activity, 
						activity.getString(R.string.problem_logging_in_facebook), Crouton.STYLE_ALERT).show();
			}
			
			// Stores the country code in preferences only; the UI does not change.
			public void getMobileCountryCodeSucceeded(String countryCode) {
				
				Context context = activity.getApplicationContext();
				KSPrefs prefs = KSPrefs.getInstance(context);
				prefs.setStringForKey(R.string.kPrefsUserPredeterminedCountryCode, countryCode);
			}
		};		
	}

	/**
	 * Dialog callbacks: the first item opens the gallery picker, the second the camera.
	 */
	@Override
	public void onItem1Click() {
		
		startPhotoPickIntent();		
	}
	
	@Override
	public void onItem2Click() {
		
		startPhotoCaptureIntent();
	}
}
