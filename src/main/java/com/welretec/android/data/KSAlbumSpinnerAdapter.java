/*
 * Supplies the views for an action-bar spinner tied to one album: the closed spinner shows a
 * shortened album title, and the open dropdown shows fixed rows chosen by position. Row 1 shows
 * the album's other members as a horizontal strip of profile pictures, built by an inner adapter
 * that marks each receiver as hearted, seen or unseen. Rows 2 to 5 show an icon and a text label,
 * and any other position hides its views. No row reads the strings passed in, so that list only
 * sets how many rows the spinner has. Both adapters reuse recycled rows through view holders
 * stored as view tags.
 */
package com.welretec.android.data;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.activities.KSSherlockFragmentActivity;
import com.welretec.android.models.KSAlbum;
import com.welretec.android.models.KSAlbumReceiver;
import com.welretec.android.views.HorizontalListView;
import com.welretec.android.views.KSMediumTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class KSAlbumSpinnerAdapter extends ArrayAdapter<String> {

    private KSSherlockFragmentActivity activity;
    private Context context;
    private int itemLayout;
    private ImageLoader imgLoader;
    private boolean whiteBackground;
    private KSAlbum album;

    /**
     * Used for receiver profile pictures. It does not cache, and it shows the default user circle
     * while loading and when the URI is empty.
     */
    DisplayImageOptions imgLoaderUserOptions;
    DisplayImageOptions imgLoaderPhotoOptions;

    public KSAlbumSpinnerAdapter(Context hContext, final KSSherlockFragmentActivity activity, int resource, ArrayList<String> objects, KSAlbum album, boolean whiteBackground) {
        super(hContext, resource, objects);

        this.activity = activity;
        this.context = hContext;
        this.album = album;
        this.itemLayout = resource;
        this.whiteBackground = whiteBackground;
        this.imgLoader = ImageLoader.getInstance();

        // Create image loader options
        imgLoaderUserOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(R.drawable.default_user_circle)
                .showStubImage(R.drawable.default_user_circle)
                .build();
        // Caches in memory and on disc, and shows a transparent stub while loading instead of the
        // user circle.
        imgLoaderPhotoOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(R.drawable.default_user_circle)
                .showStubImage(R.drawable.transparent)
                .build();
    }

    // This function gets called for each row in the dropdown, when the spinner is pressed.
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Every dropdown row is built by getCustomView, so what a row shows depends only on its
        // position.
        return getCustomView(position, convertView, parent);
    }

    /**
     * Builds the closed spinner's face. A new text view is made on every call, ignoring
     * convertView, and it shows the same album title whatever pos is.
     */
    public View getView(int pos, View convertView, ViewGroup parent) {
        KSMediumTextView textView = new KSMediumTextView(context);

        // The text colour is picked to contrast with the background the caller says the spinner
        // sits on.
        if (whiteBackground)
            textView.setTextColor(activity.getResources().getColor(R.color.gray_medium));
        else
            textView.setTextColor(activity.getResources().getColor(R.color.white));

        textView.setTextSize(22);

        if (album != null) {
            String title = album.barTitle(context);
            // A 25-character title keeps its first 18 characters plus "...", giving 21. A title of
            // exactly 18 characters is left whole. With a null album the text view stays empty.
            if (title.length() > 18)
                title = title.substring(0, 18) + "...";
            textView.setText(title);
        }

        return textView;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AbSpinnerViewHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(itemLayout, parent, false);
            // On API levels below 11 this layout gets a dark gray background. It is set only when
            // the row is first inflated, so recycled rows keep it.
            if (itemLayout == R.layout.ab_spinner_list_item && Build.VERSION.SDK_INT < 11)
                row.setBackgroundColor(context.getResources().getColor(R.color.gray_xdark));

            holder = new AbSpinnerViewHolder();
            holder.receivers = (HorizontalListView) row.findViewById(R.id.ab_spinner_item_receivers);
            holder.icon = (ImageView) row.findViewById(R.id.ab_spinner_item_icon);
            holder.text = (TextView) row.findViewById(R.id.ab_spinner_item_text);

            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            row.setTag(holder);
        }
        else {
            holder = (AbSpinnerViewHolder)row.getTag();
        }

        // Position 0 falls through to the final branch and shows nothing. Row 1 dereferences album
        // without a null check, unlike getView.
        if (position == 1) {
            // Entries are removed from a copy while the loop walks the album's own list. This
            // avoids a ConcurrentModificationException and leaves the album's members untouched.
            List<KSAlbumReceiver> receiverList = new ArrayList<KSAlbumReceiver>(album.getMembers());

            // Drops receivers with no user, the album's sender when there is one, and shell users.
            // The null-user test comes first, so receiver.getUser().shell is only reached when a
            // user exists.
            for (KSAlbumReceiver receiver : album.getMembers())
                if (receiver.getUser() == null || (album.getSender() != null && receiver.isSender(album.getSender().userId)) || (receiver.getUser().shell))
                    receiverList.remove(receiver);

            // If every member was filtered out, for example when the sender is the only member,
            // the strip is hidden.
            if (receiverList.isEmpty()) {
                holder.receivers.setVisibility(View.GONE);
            }
            else {
                holder.receivers.setAdapter(new ReceiverAdapter(context, R.layout.fullview_receiver, receiverList));
                holder.receivers.setVisibility(View.VISIBLE);
            }

            // Each branch sets the visibility of all three views, because a recycled row may come
            // from a position that showed different ones.
            holder.icon.setVisibility(View.GONE);
            holder.text.setVisibility(View.GONE);
        }
        else if (position == 2) {
            holder.icon.setImageResource(R.drawable.menu_all_mdgray);
            holder.text.setText(R.string.save_to_gallery);
            holder.receivers.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
        }
        else if (position == 3) {
            holder.icon.setImageResource(R.drawable.menu_forward_mdgray);
            holder.text.setText(R.string.forward_album);
            holder.receivers.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
        }
        else if (position == 4) {
            holder.icon.setImageResource(R.drawable.menu_print_mdgray);
            holder.text.setText(R.string.print_to_store);
            holder.receivers.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
        }
        else if (position == 5) {
            holder.icon.setImageResource(R.drawable.menu_cancel_mdgray);
            holder.text.setText(R.string.leave_this_album);
            holder.receivers.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
        }
        else {
            // Covers position 0 and any position past 5.
            holder.receivers.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.text.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Inner class, so it reads the outer adapter's activity, imgLoader and image options.
     */
    private class ReceiverAdapter extends ArrayAdapter<KSAlbumReceiver> {
        private List<KSAlbumReceiver> receivers;

        public ReceiverAdapter(Context hContext, int resource, List<KSAlbumReceiver> objects) {
            super(hContext, resource, objects);
            this.receivers = objects;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            KSAlbumReceiver receiver = receivers.get(pos);
            View row = convertView;
            ReceiverViewHolder viewHolder = null;

            if (row == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated with no parent, so layout params from the root of the layout file are
                // not applied.
                row = inflater.inflate(R.layout.fullview_receiver, null);

                viewHolder = new ReceiverViewHolder();
                viewHolder.whiteOverlay = (View) row.findViewById(R.id.fullview_receiver_white_overlay);
                viewHolder.picture = (ImageView) row.findViewById(R.id.fullview_receiver_picture);
                viewHolder.heart = (ImageView) row.findViewById(R.id.fullview_receiver_heart);

                // Full opacity is the starting point. The branches below still set alpha every
                // time, because recycled rows may hold 130 from an unseen receiver.
                viewHolder.picture.setAlpha(255);
                row.setTag(viewHolder);
            }
            else {
                viewHolder = (ReceiverViewHolder)row.getTag();
            }

            // Hearted takes priority over seen. A receiver who has both shows the heart, and only
            // receivers with neither get the white overlay and the 130 of 255 alpha, about half
            // opacity.
            if (receiver.hasHearted()) {
                viewHolder.picture.setVisibility(View.VISIBLE);
                viewHolder.heart.setVisibility(View.VISIBLE);
                viewHolder.whiteOverlay.setVisibility(View.GONE);
                viewHolder.picture.setAlpha(255);
                // getUser() is non-null here because getCustomView removed receivers without a
                // user before building this adapter.
                imgLoader.displayImage(receiver.getUser().getProfilePic(), viewHolder.picture, imgLoaderUserOptions);
            }
            else if (receiver.hasSeen()) {
                viewHolder.picture.setVisibility(View.VISIBLE);
                viewHolder.heart.setVisibility(View.GONE);
                viewHolder.whiteOverlay.setVisibility(View.GONE);
                viewHolder.picture.setAlpha(255);
                imgLoader.displayImage(receiver.getUser().getProfilePic(), viewHolder.picture, imgLoaderUserOptions);
            }
            else {
                viewHolder.picture.setVisibility(View.VISIBLE);
                viewHolder.heart.setVisibility(View.GONE);
                viewHolder.whiteOverlay.setVisibility(View.VISIBLE);
                viewHolder.picture.setAlpha(130);
                imgLoader.displayImage(receiver.getUser().getProfilePic(), viewHolder.picture, imgLoaderUserOptions);
            }

            return row;
        }
    }

    /**
     * Static holder for one receiver cell, kept as the row tag so recycled cells skip the view
     * lookups.
     */
    private static class ReceiverViewHolder {
        public ImageView picture;
        public ImageView pictureDesaturated;
        public View whiteOverlay;
        public ImageView heart;
    }

    /**
     * Holder for one dropdown row. Row 1 uses only receivers, and rows 2 to 5 use only icon and
     * text.
     */
    private class AbSpinnerViewHolder {
        HorizontalListView receivers;
        ImageView icon;
        TextView text;
    }

}
