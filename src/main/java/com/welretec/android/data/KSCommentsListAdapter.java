package com.welretec.android.data;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welretec.android.R;
import com.welretec.android.models.KSComment;
import com.welretec.android.utils.KSUtils;
import com.welretec.android.views.KSCircleImageView;
import com.welretec.android.views.KSMediumTextView;
import com.welretec.android.views.KSTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * Binds comment rows: message, sender first name, relative time and avatar.
 */
public class KSCommentsListAdapter extends ArrayAdapter<KSComment> { 
	private ArrayList<KSComment> comments; 
	private int itemLayout;
	private Activity activity;

	private ImageLoader imgLoader;
	DisplayImageOptions imgLoaderUserOptions; 

public KSCommentsListAdapter(Context context, Activity activity, int itemLayout, ArrayList<KSComment> comments) {

	super(context, itemLayout, comments); 
	this.comments = comments; 
	this.itemLayout = itemLayout; 
	this.activity = activity;
	
	imgLoader = ImageLoader.getInstance();
	// Unlike the timeline's avatar options, these set no memory or disk caching.
	imgLoaderUserOptions =  new DisplayImageOptions.Builder()
	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	.showImageForEmptyUri(R.drawable.default_user_circle)
	.showStubImage(R.drawable.default_user_circle)
	.build();
	
}

	/**
	 * Refills the list handed to the ArrayAdapter constructor in place, so getCount and getView
	 * keep reading the same list.
	 */
	public void setComments(ArrayList<KSComment> comments) { 
		this.comments.clear(); 
		this.comments.addAll(comments); 
	notifyDataSetChanged(); 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		// KSCommentHolderView holds reference to all elements inside of a list cell of the comment screen view
		KSCommentHolderView holderView; 
		
		// Checks to see if this is a non recycled instance. 
		if (convertView == null) { 
			// New KSCommentHolderView reference
			holderView = new KSCommentHolderView();
			
			// Loads all items into a single block, so it's a single instance to be referenced.
			convertView = activity.getLayoutInflater().inflate(itemLayout, parent, false);
			
			// Reference to the actual comment's message itself
			holderView.text = (KSMediumTextView)convertView.findViewById(R.id.comment_item_text);
			
			// Reference to the name of the user who just commented
			holderView.name = (KSMediumTextView)convertView.findViewById(R.id.comment_item_name);
			
			// The "just now", "2 hours ago"
			holderView.meta = (KSTextView)convertView.findViewById(R.id.comment_item_meta); 
			
			// Reference to the Avatar image of the comment poster
			holderView.avatar = (KSCircleImageView)convertView.findViewById(R.id.comment_item_avatar); 
			
			// Prepares this view to be a recycled view (it sets all initial settings for all these pointers)
			convertView.setTag(holderView);
		} else { 
			// Rather then recreate a totally new comment instance, we just recycle this one and refill it
			holderView = (KSCommentHolderView)convertView.getTag();
		} 
		
		// Loads the comment for this position
		KSComment comment = comments.get(position);
		
		// Sets the text on the icons, avatar and time stats for the comments
		holderView.text.setText(comment.getMessage());
		// Only the sender's first name is shown.
		holderView.name.setText(comment.getSender().getFirstName());
		// A zero offset is passed, as in the timeline adapter's default.
		holderView.meta.setText(KSUtils.timeAgoInWords(comment.getCreatedAt(), 0));

		imgLoader.displayImage(comment.getSender().getProfilePic(), holderView.avatar, imgLoaderUserOptions);
		
		return convertView; 
	} 
	
	private class KSCommentHolderView { 
		KSCircleImageView avatar;
		KSMediumTextView name;
		KSMediumTextView text;
		KSTextView meta;
	} 
}
