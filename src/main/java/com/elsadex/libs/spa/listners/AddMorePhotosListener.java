package com.elsadex.libs.spa.listners;

/**
 * Interface for listening to add more photos taps.
 */
public interface AddMorePhotosListener {

	/**
	 * Called by AddMorePhotosViewHolder on every click of the button cell.
	 */
	void onAddMorePhotosTapped();
}
