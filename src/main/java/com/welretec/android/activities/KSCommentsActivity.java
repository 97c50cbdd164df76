/*
 * Shows the comments for one album file: it collects an album, an album file and their ids from
 * the launching intent or from saved state, then hands them to a KSCommentsFragment placed over
 * the content view. When no usable album is present, it first asks KSApi for the album by id and
 * shows a progress spinner. On success it picks the matching file and loads the fragment. The same
 * four values are saved on recreation, so a restored activity can skip the fetch.
 */
package com.welretec.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.welretec.android.R;
import com.welretec.android.api.KSApi;
import com.welretec.android.api.KSApiListener;
import com.welretec.android.fragments.KSCommentsFragment;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumFile;

public class KSCommentsActivity extends KSSherlockFragmentActivity {

	private KSApi api;
	private KSAlbum album;
	private KSAlbumFile albumFile;
	private long albumId;
	private long fileId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comments);
		getSupportActionBar().setTitle("Comments");
		
		// Actionbar stuff
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.ab_custom_comments); // Using custom layout as titlebar
		TextView abtView = (TextView)actionBar.getCustomView().findViewById(R.id.ab_custom_title_comments_text);
		abtView.setText(R.string.comments);
		
		
		if (savedInstanceState == null) {
			
			// Get data from the intent
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			album = bundle.getParcelable("album");
			albumFile = bundle.getParcelable("albumFile");
			albumId = bundle.getLong("albumId");
			fileId = bundle.getLong("fileId");
			
		} else {
			album = savedInstanceState.getParcelable("album");
			albumFile = savedInstanceState.getParcelable("albumFile");
			albumId = savedInstanceState.getLong("albumId");
			fileId = savedInstanceState.getLong("fileId");
		}
		
		// KSApi
		api = new KSApi(setupApiListener(), getApplicationContext(), null);
		
		// A null album, or one whose id is 0, counts as not loaded; for example, extras holding
		// only albumId 42 and fileId 7 lead to a fetch of album 42, and the callback then looks
		// for file 7 in it.
		if (album == null || album.getAlbumId() == 0) {
			
			setSupportProgressBarIndeterminateVisibility(true);
			api.getAlbumWithId(albumId);
			
		} else {
			
			loadCommentsFragment();
			
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys match those read in onCreate, so after recreation an already loaded album
		// goes straight to loadCommentsFragment.
		outState.putParcelable("album", album);
		outState.putParcelable("albumFile", albumFile);
		outState.putLong("albumId", albumId);
		outState.putLong("fileId", fileId);
		super.onSaveInstanceState(outState);
	}

	public void loadCommentsFragment() {
		
		// Create new fragment and transaction
		Fragment newFragment = new KSCommentsFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("album", album);
		bundle.putParcelable("albumFile", albumFile);
		bundle.putLong("albumId", albumId);
		bundle.putLong("fileId", fileId);
		// The fragment receives the same four values under the same keys the activity uses.
		newFragment.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// Add this fragment on top of the content view
		transaction.setCustomAnimations(R.anim.none, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_left);
		// Each call replaces any fragment already in the content view rather than stacking another.
		transaction.replace(android.R.id.content, newFragment);

		// Commit the transaction
		transaction.commit();
		
	}
	
	/*
	 * 
	 * KSApiListener
	 * 
	 */

	private KSApiListener setupApiListener() {
		
		return new KSApiListener() {
			
			@Override
			public void getAlbumWithIdSucceeded(KSAlbum album) {
				
				KSCommentsActivity.this.album = album;
				// The loop has no break: if several files share fileId the last one wins, and if
				// none matches, albumFile keeps whatever value it already had.
				for (KSAlbumFile tmp : KSCommentsActivity.this.album.getAlbumFiles()) {
					if (tmp.getFile().getId() == fileId) {
						KSCommentsActivity.this.albumFile = tmp;
					}
				}
				
				// Clears the spinner switched on before the fetch in onCreate.
				setSupportProgressBarIndeterminateVisibility(false);
				loadCommentsFragment();
				
			}
			
		};
		
	}
	
}
