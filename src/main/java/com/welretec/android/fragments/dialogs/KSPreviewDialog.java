/*
 * Creates the dialog from the arguments saved by newInstance: the media item and the largest width
 * and height allowed. An ImageView with adjusted bounds is sized within those limits and filled
 * asynchronously by the shared ImageLoader. It then sits in a title-less dialog that wraps its
 * content.
 */
package com.welretec.android.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welretec.android.models.KSMediaItem;

/**
 * Shows a picked media item large, within the given window size; a tap closes it.
 */
public class KSPreviewDialog extends DialogFragment {

	public static KSPreviewDialog newInstance(KSMediaItem mediaItem, int width, int height) {
		KSPreviewDialog frag = new KSPreviewDialog();
		Bundle args = new Bundle();
		args.putParcelable("mediaItem", mediaItem);
		args.putInt("width", width);
		args.putInt("height", height);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		KSMediaItem mediaItem = getArguments().getParcelable("mediaItem");
		ImageView image = new ImageView(getActivity());
		// With adjusted bounds on, the max width and height cap the view while keeping the
		// picture's aspect ratio. For example, a 2000x1000 photo under limits of 800 and 800 shows
		// at about 800x400.
		image.setAdjustViewBounds(true);
		image.setMaxWidth(getArguments().getInt("width"));
		image.setMaxHeight(getArguments().getInt("height"));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Videos show their thumbnail, photos the picture itself.
		String uri = mediaItem.getType() == KSMediaItem.VIDEO ? mediaItem.getThumbPath() : mediaItem.getUri().toString();
		ImageLoader.getInstance().displayImage(uri, image);

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return dialog;
	}
}
