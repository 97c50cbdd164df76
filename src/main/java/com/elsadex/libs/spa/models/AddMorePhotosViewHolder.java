/*
 * Holds the tray cell for the add-more-photos button, which shows a fixed add icon. A tap anywhere
 * on the cell calls the listener given to the constructor.
 */
package com.elsadex.libs.spa.models;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.libs.spa.R;
import com.elsadex.libs.spa.listners.AddMorePhotosListener;

public class AddMorePhotosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	public ImageView image;

	private AddMorePhotosListener mAddMorePhotosListener;

	public AddMorePhotosViewHolder(View view, AddMorePhotosListener addMorePhotosListener) {
        super(view);
        image = (ImageView) view.findViewById(R.id.image_item);
        image.setImageResource(R.drawable.ic_add_more_images);
        mAddMorePhotosListener = addMorePhotosListener;
        image.setImageResource(R.drawable.ic_add_more_images);
        // Tag -1 marks this cell as holding no image, so a drop of it reports index -1.
        image.setTag(-1);
        view.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		mAddMorePhotosListener.onAddMorePhotosTapped();
	}
}
