/*
 * Backs a sticky-header list of KSRecipient entries, grouping rows under section headers by
 * recipient type and supporting text search. Two lists are kept: originalRecipients holds the full
 * set used as the search source, while filteredRecipients is what getCount, getItem, getHeaderId
 * and the view builders read. The ArrayAdapter store from the superclass is refilled alongside
 * filteredRecipients. setRecipients replaces the shown list and, if asked, the full set; the
 * filter from getFilter rebuilds the shown list from the full set, adding one synthetic contact
 * when the query is a valid email address or phone number that matches no name. printMode, set
 * through setPrintMode, changes the type 1 header button and the icon shown on selected rows.
 */
package com.welretec.android.data;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretec.android.R;
import com.welretec.android.interfaces.KSButtonClick;
import com.welretec.android.models.KSContactDetail;
import com.welretec.android.models.KSDeviceContact;
import com.welretec.android.models.KSRecipient;
import com.welretec.android.utils.KSLog;
import com.welretec.android.utils.KSUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class KSRecipientStickyListAdapter extends KSStickyHeadersArrayAdapter<KSRecipient> implements View.OnClickListener {

    private static final String TAG = "KSRecipientStickyListAdapter";
    private Context context;
    private int layout;
    private ImageLoader imgLoader;
    private DisplayImageOptions imgLoaderOptions;
    private LayoutInflater inflater;
    /**
     * Full recipient set used as the search source; only setRecipients with overwrite true
     * replaces it, so filtering never shrinks it.
     */
    private ArrayList<KSRecipient> originalRecipients;
    /**
     * Rows currently shown; getCount, getItem and getHeaderId all index into this list, so a
     * position always refers to the filtered view, and publishResults swaps it for the filter's
     * result list.
     */
    private ArrayList<KSRecipient> filteredRecipients;
    /**
     * Defaults to false and is read only while header and row views are built.
     */
    private boolean printMode;
    private ColorStateList textSelected;
    private ColorStateList textNormal;
    /**
     * Created lazily by getFilter and then reused, so repeated searches share one filter instance.
     */
    private Filter filter;

    /**
     * Both lists start as separate copies of objects, so later changes to the caller's list do not
     * reach them, though the recipients themselves are shared.
     */
    public KSRecipientStickyListAdapter(Context context, int layout, List<KSRecipient> objects) {
        super(context, layout, objects);

        this.context = context;
        this.layout = layout;
        this.originalRecipients = new ArrayList<KSRecipient>(objects);
        this.filteredRecipients = new ArrayList<KSRecipient>(objects);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imgLoader = ImageLoader.getInstance();
        // Loads are cached in memory; default_user is shown while a picture loads and whenever the
        // URI is empty or null, which rows without a user rely on.
        this.imgLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .showImageForEmptyUri(R.drawable.default_user)
                .showStubImage(R.drawable.default_user)
                .build();
        // Selected rows use the first color list for the name, all other rows use the second.
        this.textSelected = context.getResources().getColorStateList(R.color.list_item_selected_text);
        this.textNormal = context.getResources().getColorStateList(R.color.list_item_text);
    }

    /**
     * objects becomes the shown list at once; with overwrite false the full set is left as it was,
     * so clearing a later search returns to that earlier full set rather than to objects.
     */
    public void setRecipients(List<KSRecipient> objects, boolean overwrite) {
        // keep the old collection of friends in case we apply the filter
        // and have to go back to the full list of friends
        if (overwrite) {
            originalRecipients.clear();
            originalRecipients.addAll(objects);
        }
        filteredRecipients.clear();
        filteredRecipients.addAll(objects);

        // The superclass store is emptied and refilled as well, so it holds the same items as
        // filteredRecipients before the list is told to redraw.
        clear();
        for (KSRecipient item : filteredRecipients) {
            add(item);
        }
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // Counts the filtered list, not the superclass store, so the two have to be kept in step.
        return filteredRecipients.size();
    }
    @Override
    public KSRecipient getItem(int index) {
        return filteredRecipients.get(index);
    }
    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so a row's id changes whenever filtering or
        // setRecipients moves it.
        return index;
    }

    /**
     * Types that return the same id fall under one header: types 1 and 6 both give 1, so a type 6
     * row right after type 1 rows joins their section instead of starting a new one; type 2 gives
     * 2 and type 7 gives 0.
     */
    @Override
    public long getHeaderId(int position) {
        // returning the type as headerId to group items based on type
        long headerId;
        int type = filteredRecipients.get(position).getType();
        switch (type) {
            case 1:
                headerId = 1;
                break;
            case 2:
                headerId = 2;
                break;
            case 6:
                headerId = 1;
                break;
            case 7:
                headerId = 0;
                break;

            // Types 3, 4, 5 and any other value use the type itself as the id, e.g. type 3 gives
            // 3.
            default:
                headerId = filteredRecipients.get(position).getType();
        }
        return headerId;
    }

    @Override
    public View getHeaderView(int position, View convertView) {
        HeaderViewHolder holder = new HeaderViewHolder();
        convertView = inflater.inflate(R.layout.list_header, null);
        holder.title = (TextView) convertView.findViewById(R.id.header_title);
        // Title and button are made non-focusable so they do not take focus away from the list
        // rows.
        holder.title.setFocusable(false);
        holder.button = (Button) convertView.findViewById(R.id.header_button);
        holder.button.setFocusable(false);
        // Clicks go to onClick, which passes them to the hosting context.
        holder.button.setOnClickListener(this);
        switch (getItem(position).getType()) {
            case 1:
                holder.title.setText(R.string.people_you_love_caps);
                // Only a type 1 header in print mode shows the button; type 6 uses the same title
                // but always hides it.
                if (printMode) {
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setText(context.getString(R.string.print_intro_help));
                } else {
                    holder.button.setVisibility(View.GONE);
                }
                break;
            case 2:
                holder.title.setText(R.string.most_recent_caps);
                holder.button.setVisibility(View.GONE);
                break;
            case 3:
                holder.title.setText(R.string.contacts_caps);
                holder.button.setVisibility(View.GONE);
                break;
            case 4:
                // Headers for types 4 and 7 show neither title nor button.
                holder.title.setVisibility(View.GONE);
                holder.button.setVisibility(View.GONE);
                break;
            case 5:
                holder.title.setText(R.string.prints_for_yourself);
                holder.button.setVisibility(View.GONE);
                break;
            case 6:
                holder.title.setText(R.string.people_you_love_caps);
                holder.button.setVisibility(View.GONE);
                break;
            case 7:
                holder.title.setVisibility(View.GONE);
                holder.button.setVisibility(View.GONE);
                break;
            // An unknown type leaves the header exactly as inflated.
            default:
                break;
        }
        return convertView;
    }

    @Override
    protected View getView(int position, View convertView) {

        KSRecipient item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.picture = (ImageView) convertView.findViewById(R.id.recipientpicker_item_picture);
            holder.pictureOverlay = (ImageView) convertView.findViewById(R.id.recipientpicker_item_picture_overlay);
            holder.name = (TextView) convertView.findViewById(R.id.recipientpicker_item_name);
            holder.check = (ImageView) convertView.findViewById(R.id.recipientpicker_item_check);
            holder.email =  (ImageView) convertView.findViewById(R.id.recipientpicker_item_email);
            holder.pylCta = (LinearLayout) convertView.findViewById(R.id.recipientpicker_pyl);
            holder.addPyl = (LinearLayout) convertView.findViewById(R.id.recipientpicker_add_pyl);
            holder.addOther = (LinearLayout) convertView.findViewById(R.id.recipientpicker_add_other);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Types 1, 2, 3 and 5 show a person row; types 4, 6 and 7 each show one layout block
        // through showView with no data bound.
        switch (item.getType()) {

            case 1:
                imgLoader.displayImage(item.getUser().getProfilePic(), holder.picture, imgLoaderOptions);
                holder.name.setText(item.getUser().getFullName());
                holder.showView(1);
                break;
            case 2:
                // Without a user the loader gets a null URI, so the default_user image from
                // imgLoaderOptions appears next to an empty name.
                if (item.getUser() != null) {
                    imgLoader.displayImage(item.getUser().getProfilePic(), holder.picture, imgLoaderOptions);
                    holder.name.setText(item.getUser().getFullName());
                    holder.showView(1);
                } else {
                    imgLoader.displayImage(null, holder.picture, imgLoaderOptions);
                    holder.name.setText("");
                    holder.showView(1);
                }
                break;
            case 3:
                // Device contacts load their photo straight from the URI rather than through the
                // image loader; a failed load is logged and falls back to default_user.
                if (item.getDeviceContact().hasPhotoPath()) {
                    try {
                        holder.picture.setImageURI(Uri.parse(item.getDeviceContact().getPhotoPath()));
                    } catch (Exception e) {
                        KSLog.e(TAG, "Exception during getView() setImageURI for photoPath = "+item.getDeviceContact().getPhotoPath());
                        holder.picture.setImageResource(R.drawable.default_user);
                    }
                } else {
                    holder.picture.setImageResource(R.drawable.default_user);
                }
                holder.name.setText(item.getDeviceContact().getDisplayName());
                holder.showView(1);
                break;
            case 4:
                holder.showView(2);
                break;
            case 5:
                    imgLoader.displayImage(item.getUser().getProfilePic(), holder.picture, imgLoaderOptions);
                holder.name.setText(item.getUser().getFullName());
                holder.showView(1);
                break;
            case 6:
                holder.showView(3);
                break;
            case 7:
                holder.showView(4);
                break;
            default: break;
        }

        // Must run after the switch: showView(1) makes the check visible, and this block then
        // decides whether the check, the email icon or neither is shown.
        if (item.isSelected()) {
            holder.name.setTextColor(textSelected);
            // In print mode a selected row shows the email icon instead of the check, except type
            // 5 rows, which keep the check.
            if (printMode && (item.getType() != 5)) {
                holder.email.setVisibility(View.VISIBLE);
                holder.check.setVisibility(View.GONE);
            } else {
                holder.email.setVisibility(View.GONE);
                holder.check.setVisibility(View.VISIBLE);
            }
        } else {
            holder.name.setTextColor(textNormal);
            holder.check.setVisibility(View.GONE);
            holder.email.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Nothing is redrawn here; the new mode shows on the next header or row bind.
     */
    public void setPrintMode(boolean printMode) {
        this.printMode = printMode;
    }

    /**
     * Holds one header's title and button for the length of a single getHeaderView call.
     */
    private static class HeaderViewHolder {
        public TextView title;
        public Button button;
    }

    /**
     * Caches a row's child views in the row's tag so reused rows skip findViewById.
     */
    private static class ViewHolder {

        /**
         * Arguments for showView: ITEM shows the person parts, and each of the other three shows
         * its own block alone.
         */
        public static final int ITEM = 1;
        public static final int PYL_CTA = 2;
        public static final int ADD_PYL = 3;
        public static final int ADD_OTHER = 4;
        public ImageView picture;
        public ImageView pictureOverlay;
        public TextView name;
        public ImageView check;
        public ImageView email;
        public LinearLayout pylCta;
        public LinearLayout addPyl;
        public LinearLayout addOther;
        /**
         * Each case sets the visibility of seven views, leaving only email, which getView sets
         * afterwards; any other value changes nothing.
         */
        public void showView(int type) {
            switch (type) {
                case ITEM:
                    pylCta.setVisibility(View.GONE);
                    addPyl.setVisibility(View.GONE);
                    addOther.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);
                    pictureOverlay.setVisibility(View.VISIBLE);
                    name.setVisibility(View.VISIBLE);
                    check.setVisibility(View.VISIBLE);
                    break;
                case PYL_CTA:
                    pylCta.setVisibility(View.VISIBLE);
                    addPyl.setVisibility(View.GONE);
                    addOther.setVisibility(View.GONE);
                    picture.setVisibility(View.GONE);
                    pictureOverlay.setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                    check.setVisibility(View.GONE);
                    break;
                case ADD_PYL:
                    pylCta.setVisibility(View.GONE);
                    addPyl.setVisibility(View.VISIBLE);
                    addOther.setVisibility(View.GONE);
                    picture.setVisibility(View.GONE);
                    pictureOverlay.setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                    check.setVisibility(View.GONE);
                    break;
                case ADD_OTHER:
                    pylCta.setVisibility(View.GONE);
                    addPyl.setVisibility(View.GONE);
                    addOther.setVisibility(View.VISIBLE);
                    picture.setVisibility(View.GONE);
                    pictureOverlay.setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                    check.setVisibility(View.GONE);
                    break;
            }
        }


    }
    @Override
    public void onClick(View view) {
        // When the context does not implement KSButtonClick the click is dropped.
        if (context instanceof KSButtonClick) {
            ((KSButtonClick)context).onButtonClick(view);
        }
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {
            filter = new KSRecipientsFilter();
        }
        return filter;
    }


    private class KSRecipientsFilter extends Filter {

        public KSRecipientsFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The query is lower-cased once so the name match below ignores case; constraint keeps
            // the typed text for the email or phone check.
            String filterString = constraint != null ? constraint.toString().toLowerCase() : null;

            FilterResults results = new FilterResults();

            if (filterString != null && filterString.toString().length() > 0) {

                ArrayList<KSRecipient> filteringRecipients = new ArrayList<KSRecipient>();

                // Searches the full set, not the rows currently shown, so both narrowing and
                // widening a query work from every recipient.
                ArrayList<KSRecipient> toFilter = new ArrayList<KSRecipient>(originalRecipients);
                for (int i = 0; i<toFilter.size(); i++) {
                    KSRecipient recipient = toFilter.get(i);
                    KSDeviceContact contact = recipient.getDeviceContact();
                    // Substring match on the display name: the query "an" matches both "Anna" and
                    // "Joan".
                    if (contact.getDisplayName().toLowerCase().contains(filterString)) {
                        filteringRecipients.add(recipient);
                    }
                }

                // if didn't find us any match look if we have a valid email or phone
                // and if yes create a new recipient of this type
                if (filteringRecipients.size() == 0) {

                    // The raw text is used, not the lower-cased copy, so an address or number is
                    // kept as typed.
                    String emailOrPhone = constraint.toString();
                    KSContactDetail email = null;
                    KSContactDetail phoneNumber = null;
                    // 1111 means email and 2222 means phone
                    if (KSUtils.isValidEmail(emailOrPhone)) {
                        email = new KSContactDetail(1111, emailOrPhone, null);
                    } else if (KSUtils.isValidPhone(emailOrPhone)) {
                        // A phone entry is stored in E.164 form, and that formatted value also
                        // becomes the display name below.
                        emailOrPhone = KSUtils.formatE164(emailOrPhone);
                        phoneNumber = new KSContactDetail(2222, emailOrPhone, null);
                    }

                    if (email != null || phoneNumber != null) {
                        KSDeviceContact devContact = new KSDeviceContact();
                        // The contact's name is the typed email or the formatted phone, so the row
                        // shows the value that will be used.
                        devContact.setDisplayName(emailOrPhone);
                        if (phoneNumber != null) {
                            List<KSContactDetail> phones = new ArrayList<KSContactDetail>();
                            phones.add(phoneNumber);
                            devContact.setPhoneNumbers(phones);
                            devContact.setFormattedPhoneNumbers(true);
                        } else if (email != null) {
                            List<KSContactDetail> emails = new ArrayList<KSContactDetail>();
                            emails.add(email);
                            devContact.setEmailAddresses(emails);
                        }

                        // Built as type 3 so getView and getHeaderId treat it like any device
                        // contact row.
                        KSRecipient newRecipient = new KSRecipient(3, null, null, devContact);
                        filteringRecipients.add(newRecipient);
                    }

                }

                // The result is empty when no name matches and the text is neither a valid email
                // nor a valid phone.
                results.count = filteringRecipients.size();
                results.values = filteringRecipients;
            }
            else {
                // if the filter is not set just restore the full list of friends
                ArrayList<KSRecipient> notToFilter = new ArrayList<KSRecipient>(originalRecipients);
                results.values = notToFilter;
                results.count = notToFilter.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the filter's list becomes filteredRecipients and the
            // superclass store is refilled from it, keeping both in step for getCount and getItem.
            filteredRecipients = (ArrayList<KSRecipient>) results.values;
            clear();
            for (int i=0; i<filteredRecipients.size(); i++) {
                KSRecipient contact = filteredRecipients.get(i);
                add(contact);
            }
        }
    }
}
