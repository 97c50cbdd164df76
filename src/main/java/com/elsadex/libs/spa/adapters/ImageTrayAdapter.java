package com.elsadex.libs.spa.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.R;
import com.elsadex.libs.spa.listners.AddMorePhotosListener;
import com.elsadex.libs.spa.models.AddMorePhotosViewHolder;
import com.elsadex.libs.spa.models.ViewHolder;

import java.util.List;

/**
 * Responsible for creating a {@link ViewHolder} and binding the {@link ViewHolder} with a respective
 * {@link com.elsadex.libs.spa.FFImage}.  This results in the main image displaying the image thumbnail in the correct position.
 */
public class ImageTrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<FFImage> mImages;
    private int targetSize;
    private ImageSize mImageSize;
    /**
     * Static, so it is built once and shared by every tray adapter instance.
     */
    private static DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.placeholder)
            .imageScaleType(ImageScaleType.EXACTLY)
            .showImageOnFail(R.drawable.img_broken_media)
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300)).build();
    private boolean includeAddMorePhotosButton;
    private AddMorePhotosListener mAddMorePhotosListener;

    /**
     * Default constructor for this {@link ImageTrayAdapter}.
     *
     * @param images                   The list of images to present in the tray
     * @param targetSize               The target cell width; images are loaded at half this size
     * @param includeAddMorePhotos     Boolean flag indicating whether the Add More Photos button should be included in the tray
     * @param addMorePhotosListener    The {@link AddMorePhotosListener} that will respond to 'add more photos' taps.
     */
    public ImageTrayAdapter(List<FFImage> images, int targetSize, boolean includeAddMorePhotos, AddMorePhotosListener addMorePhotosListener) {
        this.mImages = images;
        this.targetSize = targetSize;
        // The decode size is half the cell width in both dimensions. For example, targetSize 300
        // gives 150x150, and integer division turns 301 into 150 as well.
        this.mImageSize = new ImageSize(targetSize/2, targetSize/2);
        this.includeAddMorePhotosButton = includeAddMorePhotos;
        this.mAddMorePhotosListener = addMorePhotosListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is used only for the Add More Photos cell, which exists only at position 0 when
        // the flag is set. Every other position is an image.
        return (includeAddMorePhotosButton && position == 0) ? 0 : 1;
    }

    /**
     * Generates the {@link ViewHolder} or {@link AddMorePhotosViewHolder} with the 'image_tray_item' layout.
     *
     * @param parent the {@link ViewGroup} the {@link ViewHolder} belongs to
     * @param viewType 0 for the Add More Photos button, otherwise an image
     * @return the {@link ViewHolder}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_tray_item, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Every cell, including the button, is forced to targetSize wide; the height stays as
        // inflated.
        layoutParams.width = targetSize;
        view.setLayoutParams(layoutParams);
        if (viewType == 0) {
            return new AddMorePhotosViewHolder(view, mAddMorePhotosListener);
        }
        return new ViewHolder(view);
    }

    /**
     * Given a re-usable {@link ViewHolder} provided by the {@link android.support.v7.widget.RecyclerView.LayoutManager}, bind the
     * {@link ViewHolder} with a respective {@link com.elsadex.libs.spa.FFImage}.
     *
     * Loading is done by the image loader, and a {@link CustomImageLoadingListener} and
     * {@link CustomImageLoadingProgressListener} are called for each of the loading events.
     *
     * Finally the {@link ViewHolder} image tag is set to the {@link com.elsadex.libs.spa.FFImage} index once loading is
     * complete.  This identifies which {@link com.elsadex.libs.spa.FFImage} a view within the tray shows.
     *
     * @param holder the {@link ViewHolder} to respective image to
     * @param position the position of this image
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The button cell has no image to load, because its holder sets its own icon.
        if (holder instanceof AddMorePhotosViewHolder) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder) holder;
        // Shift back by one when the button takes position 0. For example, with the button shown,
        // position 3 shows mImages.get(2).
        int imageIndex = position - (includeAddMorePhotosButton ? 1 : 0);
        final FFImage image = mImages.get(imageIndex);
        String thumbnailUrl = image.getThumbnailUrl();
        // Same URL rule as the retry path in CustomImageLoadingListener, so a retry requests the
        // same form of URL.
        final String url = thumbnailUrl.startsWith("http") ? thumbnailUrl : String.format("file://%s", thumbnailUrl);
        // A new target and listener are built on every bind, so a recycled view is tied to its new
        // image.
        ImageViewAware imageAware = new ImageViewAware(viewHolder.image, false);
        CustomImageLoadingListener listener = new CustomImageLoadingListener(viewHolder, image, imageAware, mDisplayOptions, mImageSize);
        CustomImageLoadingProgressListener progressListener = new CustomImageLoadingProgressListener();
        ImageLoader.getInstance().displayImage(url, imageAware, mDisplayOptions, mImageSize, listener, progressListener);
    }

    @Override
    public int getItemCount() {
        // One extra item for the button, so the index shift still reaches the last image.
        return mImages.size() + (includeAddMorePhotosButton ? 1 : 0);
    }

    /**
     * Updates the image list and calls notifyDataSetChanged.
     * Note: this is relatively expensive and should be used sparingly.
     *
     * @param images The updated list of images to present in the tray
     */
    public void updateImages(List<FFImage> images) {
        // The list is kept by reference, so later changes to it show only after another notify.
        this.mImages = images;
        this.notifyDataSetChanged();
    }

}
