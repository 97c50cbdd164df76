/*
 * Shows one RecyclerView row per photo, where the user sets how many prints of each of four sizes
 * to order. Cart quantities live in AppState2. The adapter keeps running totalQuantity and
 * totalPrice, seeded from AppState2 in the constructor, and each stepper click adjusts them and
 * writes them back along with the row's cart entry. UpdateValues then redraws the row and pushes
 * the totals to the host fragment. Row buttons open the crop screen, open the media picker to
 * replace the photo, or delete the row; deleting the last row sends the user back to the picker.
 */
package com.welretec.android.fragments.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.checkout.MediaPickerController;
import com.welretec.android.fragments.MediaPickerViewFragment;
import com.welretec.android.fragments.MediaSizeQuantityActivityFragment;
import com.welretec.android.fragments.cropping.CropActivity;
import com.welretec.android.fragments.cropping.CropFragment;
import com.welretec.android.utils.CommonUtils;
import com.welretec.android.model.ProductModel;

import java.util.ArrayList;
import java.util.List;

public class MediaSizeQuantityAdapter extends RecyclerView.Adapter<MediaSizeQuantityAdapter.MyViewHolder> {

    /**
     * Used only to start Glide loads and, in the filter listener, cast to FragmentActivity to
     * replace the screen.
     */
    private final Context mContext;
    /**
     * Each entry is one photo's product list; only element 0 is read here, for the image URL. The
     * row count comes from this list, while quantities and prices come from AppState2.getCart() at
     * the same index.
     */
    private final ArrayList<List<ProductModel>> mImageList;
    private final List<Bitmap> imageBitmap = new ArrayList<Bitmap>();
    final Activity mActivity;
    /**
     * Upper limit per size for the plus buttons: a click at 99 leaves the quantity unchanged and
     * only refreshes the row.
     */
    final int max_4x6 = 99;
    final int max_5x7 = 99;
    final int max_8x10 = 99;
    /**
     * Whatever fragment occupies setting_drawer_content_frame when the adapter is built.
     * UpdateValues casts it to MediaSizeQuantityActivityFragment, so the adapter must be created
     * while that fragment is in the frame.
     */
    final Fragment mediaSizeQuantity;
    /**
     * Running order totals mirrored into AppState2 through setPhotoCost and setItemCount after
     * every change.
     */
    double totalPrice = 0.0;
    int totalQuantity = 0;
    public MediaSizeQuantityAdapter(Context mContext, Activity activity, ArrayList<List<ProductModel>> mImageList) {
        this.mContext = mContext;
        this.mActivity = activity;
        this.mImageList = mImageList;
        // Casting the activity means it must be a FragmentActivity.
        this.mediaSizeQuantity = ((FragmentActivity)this.mActivity).getSupportFragmentManager().findFragmentById(R.id.setting_drawer_content_frame);;
        // Starts from the cart's per-size counters, so prints added before this screen opened are
        // counted. Example: 2 + 0 + 1 + 3 gives 6.
        this.totalQuantity = AppState2.getInstance().getCartStatus().getEightByTen() + AppState2.getInstance().getCartStatus().getFiveBySeven() + AppState2.getInstance().getCartStatus().getFourByFour() + AppState2.getInstance().getCartStatus().getFourBySix();
        this.totalPrice = AppState2.getInstance().getPhotoCost();
    }

    /**
     * Caches one row's views: the photo, its three action buttons, and for each size a plus
     * button, a subtract button and two text views that showQuantity fills.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final Button plus4x6, substract4x6, plus5x7, substract5x7, plus8x10, substract8x10, plus4x4, substract4x4;
        public final TextView quantity4x6Text, price4x6Text, quantity5x7Text, price5x7Text, quantity8x10Text, price8x10Text, quantity4x4Text, price4x4Text;
        public final ImageButton filterButton, replaceButton, deleteButton;

        public MyViewHolder(View itemView) {
            super(itemView);

            this.imageView = (ImageView) itemView.findViewById(R.id.media_size_quantity_item_imageView);
            this.filterButton = (ImageButton) itemView.findViewById(R.id.media_size_quantity_filter_image_button);
            this.replaceButton = (ImageButton) itemView.findViewById(R.id.media_size_quantity_replace_image_button);
            this.deleteButton = (ImageButton) itemView.findViewById(R.id.media_size_quantity_delete_image_button);
            this.plus4x6 = (Button) itemView.findViewById(R.id.quick_add_4x6_item_plus_button);
            this.substract4x6 = (Button) itemView.findViewById(R.id.quick_add_4x6_item_subtract_button);
            this.quantity4x6Text = (TextView) itemView.findViewById(R.id.quick_add_4x6_item_stepper_price_text);
            this.price4x6Text = (TextView) itemView.findViewById(R.id.quick_add_4x6_item_stepper_meta);
            this.plus5x7 = (Button) itemView.findViewById(R.id.quick_add_5x7_item_plus_button);
            this.substract5x7 = (Button) itemView.findViewById(R.id.quick_add_5x7_item_subtract_button);
            this.quantity5x7Text = (TextView) itemView.findViewById(R.id.quick_add_5x7_item_stepper_price_text);
            this.price5x7Text = (TextView) itemView.findViewById(R.id.quick_add_5x7_item_stepper_meta);
            this.plus8x10 = (Button) itemView.findViewById(R.id.quick_add_8x10_item_plus_button);
            this.substract8x10 = (Button) itemView.findViewById(R.id.quick_add_8x10_item_subtract_button);
            this.quantity8x10Text = (TextView) itemView.findViewById(R.id.quick_add_8x10_item_stepper_price_text);
            this.price8x10Text = (TextView) itemView.findViewById(R.id.quick_add_8x10_item_stepper_meta);
            this.plus4x4 = (Button) itemView.findViewById(R.id.quick_add_4x4_item_plus_button);
            this.substract4x4 = (Button) itemView.findViewById(R.id.quick_add_4x4_item_subtract_button);
            this.quantity4x4Text = (TextView) itemView.findViewById(R.id.quick_add_4x4_item_stepper_price_text);
            this.price4x4Text = (TextView) itemView.findViewById(R.id.quick_add_4x4_item_stepper_meta);
        }
    }

    @Override
    public int getItemCount() {
        return mImageList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing false lets RecyclerView attach the inflated row itself while still using the
        // parent's layout params.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_size_quantity_item, viewGroup, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int currentPosition) {
        // Element 0 of the row's product list supplies the picture for the whole row, so every
        // entry needs at least one product.
        String imagepath = mImageList.get(currentPosition).get(0).getProductUrl();
        // Runs on every bind, so a recycled holder shows this position's cart quantities before
        // any click.
        UpdateValues(holder,currentPosition);
        // The same drawable covers both loading and failure, and DiskCacheStrategy.ALL keeps
        // downloaded and transformed images on disk for rebinding.
        Glide.with(mContext).load(imagepath).centerCrop().placeholder(R.drawable.welretec_96).error(R.drawable.welretec_96).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.imageView);

        holder.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropActivity cropActivity = new CropActivity();
                // The path and index reach the crop screen through static setters on CropFragment,
                // set before the transaction that swaps it in. The back-stack entry lets Back
                // return to this list.
                CropFragment.setImagePath(mImageList.get(currentPosition).get(0).getProductUrl());
                CropFragment.setPhotoIndex(currentPosition);
                ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame,cropActivity,"CropActivity").addToBackStack("CropActivity").commit();
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal waits for the confirmation dialog; see deleteImageAlert.
                deleteImageAlert(currentPosition);
            }
        });

        holder.replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replace mode plus the row index passed to setSelectedCount tell the picker which
                // slot the chosen photo replaces. The picker state is reset before the picker
                // fragment is shown under the "Replace_Image" back-stack entry.
                AppState2.getInstance().setMediaMode(MediaPickerController.PickerMode.Replace.ordinal());
                AppState2.getInstance().setSelectedCount(currentPosition);
                AppState2.getInstance().resetAllCheckedImages();
                AppState2.getInstance().startUpload();
                AppState2.getInstance().notifyActionHandler();
                AppState2.getInstance().dismissDialog();
                MediaPickerViewFragment mediaPickerViewFragment = new MediaPickerViewFragment();
                ((FragmentActivity)mActivity).getSupportFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame, mediaPickerViewFragment,"MediaPickerViewFragment").addToBackStack("Replace_Image").commit();
            }
        });

        // All eight stepper listeners follow one pattern. Each reads the (row, size index)
        // quantity from AppState2 and changes it by one within 0..99. It moves the running totals
        // by that size's rounded unit price, writes the totals and the cart entry back, and
        // redraws the row. Indices 0, 1, 2, 3 go with the 4x6, 5x7, 8x10 and 4x4 views.
        holder.plus4x6.setOnClickListener(new View.OnClickListener() { //add 4x6 products
            @Override
            public void onClick(View view) {
                int quantity = AppState2.getInstance().getQuantity(currentPosition, 0);
                if(quantity < max_4x6) {
                    // The unit price comes from AppState2 by size index and is rounded the same
                    // way the remove and delete paths round it, so adding and removing one print
                    // move totalPrice by the same amount.
                    double productPrice = AppState2.getInstance().getPhotoPrice(0);
                    productPrice = CommonUtils.roundTo2Decimals(productPrice);
                    ++quantity;
                    ++totalQuantity;
                    totalPrice = productPrice + totalPrice;
                    // Totals are stored before updateCart, so both are current when UpdateValues
                    // reads getPhotoCost.
                    AppState2.getInstance().setItemCount((int)totalQuantity);
                    AppState2.getInstance().setPhotoCost((double)totalPrice);
                    AppState2.getInstance().updateCart(currentPosition, 0, quantity);
                }
                // Runs even when the limit blocked the change, so the row always re-syncs with the
                // cart.
                UpdateValues(holder, currentPosition);
            }
        });

        holder.substract4x6.setOnClickListener(new View.OnClickListener() { //minus 4x6 product
            @Override
            public void onClick(View view) {
                int quantity = AppState2.getInstance().getQuantity(currentPosition, 0);
                // Guards the lower bound: at 0 nothing changes, so totals fall only when a print
                // was really removed.
                if(quantity > 0) {
                    double productPrice = AppState2.getInstance().getPhotoPrice(0);
                    productPrice = CommonUtils.roundTo2Decimals(productPrice);
                    --quantity;
                    --totalQuantity;
                    totalPrice -= productPrice;
                    AppState2.getInstance().setItemCount((int)totalQuantity);
                    AppState2.getInstance().setPhotoCost((double)totalPrice);
                    AppState2.getInstance().updateCart(currentPosition, 0, quantity);
                }
                UpdateValues(holder, currentPosition);
            }
        });

        // Same as the 4x6 plus listener, for size index 1.
        holder.plus5x7.setOnClickListener(new View.OnClickListener() { //add 5x7 products
            @Override
            public void onClick(View view) {
                int quantity = AppState2.getInstance().getQuantity(currentPosition, 1);
                if(quantity < max_5x7) {
                    double productPrice = AppState2.getInstance().getPhotoPrice(1);
                    productPrice = CommonUtils.roundTo2Decimals(productPrice);
                    ++quantity;
                    ++totalQuantity;
                    totalPrice = productPrice + totalPrice;
                    AppState2.getInstance().setItemCount((int)totalQuantity);
                    AppState2.getInstance().setPhotoCost((double)totalPrice);
                    AppState2.getInstance().updateCart(currentPosition, 1, quantity);
                }
                UpdateValues(holder, currentPosition);
            }
        });

        // Same as the 4x6 subtract listener, for size index 1.
        holder.substract5x7.setOnClickListener(new View.OnClickListener() { //minus 5x7 products
            @Override
            public void onClick(View view) {
                int quantity = AppState2.getInstance().getQuantity(currentPosition, 1);
                if(quantity > 0){
                    double productPrice = AppState2.getInstance().getPhotoPrice(1);
                    productPrice = CommonUtils.roundTo2Decimals(productPrice);
                    --quantity;
                    --totalQuantity;
                    totalPrice -= productPrice;
                    AppState2.getInstance().setItemCount((int)totalQuantity);
                    AppState2.getInstance().setPhotoCost((double)totalPrice);
                    AppState2.getInstance().updateCart(currentPosition, 1, quantity);

                }
                UpdateValues(holder, currentPosition);
            }
        });

        // Same as the 4x6 plus listener, for size index 2.
        holder.plus8x10.setOnClickListener(new View.OnClickListener() { //add 8x10 products
            @Override
            public void onClick(View view) {
                int quantity = AppState2.getInstance().getQuantity(currentPosition, 2);
                if(quantity < max_8x10){
                    double productPrice = AppState2.getInstance().getPhotoPrice(2);
                    productPrice = CommonUtils.roundTo2Decimals(productPrice);
                    ++quantity;
                    ++totalQuantity;
                    totalPrice = productPrice + totalPrice;
                    AppState2.getInstance().setItemCount((int)totalQuantity);
                    AppState2.getInstance().setPhotoCost((double)totalPrice);
                    AppState2.getInstance().updateCart(currentPosition, 2, quantity);
                }
                UpdateValues(holder, currentPosition);
            }
        });

        // Same as the 4x6 subtract listener, for size index 2.
        holder.substract8x10.setOnClickListener(new View.OnClickListener() { //minus 8x10 products
            @Override
            public void onClick(View view) {
                int quantity = AppState2.getInstance().getQuantity(currentPosition, 2);
                if(quantity > 0){
                    double productPrice = AppState2.getInstance().getPhotoPrice(2);
                    productPrice = CommonUtils.roundTo2Decimals(productPrice);
                    --quantity;
                    --totalQuantity;
                    totalPrice -= productPrice;
                    AppState2.getInstance().setItemCount((int)totalQuantity);
                    AppState2.getInstance().setPhotoCost((double)totalPrice);
                    AppState2.getInstance().updateCart(currentPosition, 2, quantity);
                }
                UpdateValues(holder, currentPosition);
            }
        });

        // Same as the 4x6 plus listener, for size index 3.
        holder.plus4x4.setOnClickListener(new View.OnClickListener() { //add 4x4 products
            @Override
            public void onClick(View view) {
                int quantity = AppState2.getInstance().getQuantity(currentPosition, 3);
                // The cap here is max_4x6, which is 99 like the other limits.
                if(quantity < max_4x6) {
                    double productPrice = AppState2.getInstance().getPhotoPrice(3);
                    productPrice = CommonUtils.roundTo2Decimals(productPrice);
                    ++quantity;
                    ++totalQuantity;
                    totalPrice = productPrice + totalPrice;
                    AppState2.getInstance().setItemCount((int)totalQuantity);
                    AppState2.getInstance().setPhotoCost((double)totalPrice);
                    AppState2.getInstance().updateCart(currentPosition, 3, quantity);
                }
                UpdateValues(holder, currentPosition);
            }
        });

        // Same as the 4x6 subtract listener, for size index 3.
        holder.substract4x4.setOnClickListener(new View.OnClickListener() { //minus 4x4 product
            @Override
            public void onClick(View view) {
                int quantity = AppState2.getInstance().getQuantity(currentPosition, 3);
                if(quantity > 0) {
                    double productPrice = AppState2.getInstance().getPhotoPrice(3);
                    productPrice = CommonUtils.roundTo2Decimals(productPrice);
                    --quantity;
                    --totalQuantity;
                    totalPrice -= productPrice;
                    AppState2.getInstance().setItemCount((int)totalQuantity);
                    AppState2.getInstance().setPhotoCost((double)totalPrice);
                    AppState2.getInstance().updateCart(currentPosition, 3, quantity);
                }
                UpdateValues(holder, currentPosition);
            }
        });
    }

    /**
     * First hands the running item count and AppState2's photo cost to the host fragment. Then,
     * for each of the four sizes, it asks calculateCost for a line cost from the cart's unit price
     * and quantity, rounds it and passes it to showQuantity. The cart row at currentPosition must
     * hold at least four products, in the same size order as the stepper indices.
     */
    void UpdateValues(MyViewHolder holder, int currentPosition){
        ((MediaSizeQuantityActivityFragment)mediaSizeQuantity).updatePrice(totalQuantity , AppState2.getInstance().getPhotoCost());
        double mPrice = AppState2.getInstance().calculateCost(AppState2.getInstance().getCart().get(currentPosition).get(0).getProductPrice().doubleValue(), AppState2.getInstance().getCart().get(currentPosition).get(0).getProductQuantity());
        mPrice = CommonUtils.roundTo2Decimals(mPrice);
        showQuantity(holder.price4x6Text, mPrice, holder.quantity4x6Text, AppState2.getInstance().getCart().get(currentPosition).get(0).getProductQuantity());
        mPrice = AppState2.getInstance().calculateCost(AppState2.getInstance().getCart().get(currentPosition).get(1).getProductPrice().doubleValue(), AppState2.getInstance().getCart().get(currentPosition).get(1).getProductQuantity());
        mPrice = CommonUtils.roundTo2Decimals(mPrice);
        showQuantity(holder.price5x7Text, mPrice, holder.quantity5x7Text, AppState2.getInstance().getCart().get(currentPosition).get(1).getProductQuantity());
        mPrice =  AppState2.getInstance().calculateCost(AppState2.getInstance().getCart().get(currentPosition).get(2).getProductPrice().doubleValue(), AppState2.getInstance().getCart().get(currentPosition).get(2).getProductQuantity());
        mPrice = CommonUtils.roundTo2Decimals(mPrice);
        showQuantity(holder.price8x10Text, mPrice, holder.quantity8x10Text, AppState2.getInstance().getCart().get(currentPosition).get(2).getProductQuantity());
        mPrice = AppState2.getInstance().calculateCost(AppState2.getInstance().getCart().get(currentPosition).get(3).getProductPrice().doubleValue(), AppState2.getInstance().getCart().get(currentPosition).get(3).getProductQuantity());
        mPrice = CommonUtils.roundTo2Decimals(mPrice);
        showQuantity(holder.price4x4Text, mPrice, holder.quantity4x4Text, AppState2.getInstance().getCart().get(currentPosition).get(3).getProductQuantity());
    }

    /**
     * A positive quantity shows both texts, with the price in the normal text color. Zero or less
     * sets a dimmed price and hides both texts. INVISIBLE rather than GONE keeps the row layout
     * from shifting. The price uses Double's default formatting, so 1.5 shows as "$1.5".
     */
    void showQuantity(TextView holderPrice, Double price, TextView holderQuantity, int quantity){
        if(quantity > 0){
            holderQuantity.setVisibility(View.VISIBLE);
            holderQuantity.setText(String.valueOf(quantity));
            holderPrice.setVisibility(View.VISIBLE);
            holderPrice.setTextColor(mActivity.getResources().getColor(R.color.text));
            holderPrice.setText("$" + price);
        }else{
            holderPrice.setTextColor(mActivity.getResources().getColor(R.color.black_transparent_dark));
            holderPrice.setText("$" + price);
            holderQuantity.setVisibility(View.INVISIBLE);
            holderPrice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for confirmation before removing the photo at this position from the cart and the list.
     */
    void deleteImageAlert(final int position){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.mActivity);
        dialogBuilder.setMessage("Are you sure you want to remove this image?");
        dialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Takes each size's prints in the row out of AppState2's totals and copies the
                // results into the local running totals. Example: 2 prints at 0.30 and 1 at 1.00
                // lower the item count by 3 and the cost by 1.60.
                for (int index = 0; index < AppState2.getInstance().getCart().get(position).size(); index++) {
                    int quantity = AppState2.getInstance().getQuantity(position, index);
                    double price = AppState2.getInstance().getPhotoPrice(index);
                    price = CommonUtils.roundTo2Decimals(price);
                    AppState2.getInstance().setItemCount(AppState2.getInstance().getItemCount() - quantity);
                    AppState2.getInstance().setPhotoCost(AppState2.getInstance().getPhotoCost() - (price * quantity));
                    totalPrice = AppState2.getInstance().getPhotoCost();
                    totalQuantity = AppState2.getInstance().getItemCount();
                }
                // The cart entry is removed only after its quantities have been read for the
                // totals above.
                AppState2.getInstance().removeFromCart(position);
                notifyItemRemoved(position);
                // Rebinding the following rows matters because each listener captured its position
                // at bind time. Without it, rows after the removed one would act on their old
                // index.
                notifyItemRangeChanged(position, AppState2.getInstance().getCart().size());
                // With nothing left to order, the user is sent back to pick photos.
                if(AppState2.getInstance().getCart().size() == 0){ //open mediapicker
                    emptyListAlert();
                }
            }
        });
        // No is a no-op; the dialog closes on its own and the cart is untouched.
        dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) { }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    void emptyListAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.mActivity);
        dialogBuilder.setMessage("No images selected");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resets the picker state the same way the replace path does, and also calls
                // resetMediaPicker.
                AppState2.getInstance().resetAllCheckedImages();
                AppState2.getInstance().startUpload();
                AppState2.getInstance().notifyActionHandler();
                AppState2.getInstance().dismissDialog();
                AppState2.getInstance().resetMediaPicker();
                // The transaction is not added to the back stack, so Back does not return to this
                // empty list.
                MediaPickerViewFragment mediaPickerViewFragment = new MediaPickerViewFragment();
                ((FragmentActivity)mActivity).getSupportFragmentManager().beginTransaction().replace(R.id.setting_drawer_content_frame, mediaPickerViewFragment,"MediaPickerViewFragment").commit();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
