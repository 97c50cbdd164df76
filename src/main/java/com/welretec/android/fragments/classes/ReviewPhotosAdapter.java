package com.welretec.android.fragments.classes;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welretec.android.R;
import com.welretec.android.checkout.AppState2;
import com.welretec.android.model.ProductModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows one row per image, with a quantity and price for each of four print sizes and a total for
 * the image.
 */
public class ReviewPhotosAdapter extends RecyclerView.Adapter<ReviewPhotosAdapter.MyViewHolder> {
    private final Context mContext;
    //for every image, the list of products ordered for it
    private final ArrayList<List<ProductModel>> mImageList;

    //here we initialise the parameters
    public ReviewPhotosAdapter(Context mContext ,Activity mActivity, ArrayList<List<ProductModel>> mImageList) {
        this.mContext = mContext;
        // Kept by reference. Each inner list must hold at least four products: index 0 to 3 map to
        // 4x6, 5x7, 8x10 and 4x4, and index 0 also supplies the image URL.
        this.mImageList = mImageList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_order_item_layout, parent, false);
        //pass the view to recycler view
        return new MyViewHolder(itemView);
    }
    @Override
    public long getItemId(int position) {
        // The position is the item id, so an id only matches the same image while the list is not
        // reordered or changed.
        return position;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        /*
            holder.imageView will provide the image view.
            it will display the image at that position, loaded with Glide.

         */
        String path = mImageList.get(position).get(0).getProductUrl();
        Log.d("ImageAdapter", "onBindViewHolder: " + path);
        Glide.with(mContext)
                .load(path)
                .centerCrop()
                .placeholder(R.drawable.welretec_96)
                .error(R.drawable.welretec_96)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.imageView);

        // The fourth argument is the index into this image's product list. Rows with zero quantity
        // are hidden, so a recycled holder does not keep values from an earlier image.
        displayValues(holder.size4x6quantity, holder.size4x6price, holder.row4x6, 0,position);
        displayValues(holder.size5x7quantity, holder.size5x7price, holder.row5x7, 1,position);
        displayValues(holder.size8x10quantity, holder.size8x10price, holder.row8x10, 2,position);
        displayValues(holder.size4x4quantity, holder.size4x4price, holder.row4x4, 3,position);
        holder.imageCost.setText("$"+ String.valueOf(calculateImageTotal(position)));
    }


    //Called when recycler view wants to know that how many numbers of recycler items are available.
    @Override
    public int getItemCount() {
        return mImageList.size();
    }


    // This function will grab data of product associated with image and then calculate the cost
    // of all the products associated with this image, and returns the total cost
    private double calculateImageTotal(int position) {
        // Costs add up as doubles and are rounded only once, at the end. Per-product rounding does
        // not build up in the total.
        double imageCost = 0;
        for(int i =0; i < mImageList.get(position).size(); i++) {
            imageCost += AppState2.getInstance().calculateCost(
                    mImageList.get(position).get(i).getProductPrice(),
                    mImageList.get(position).get(i).getProductQuantity()
            );
        }
        // Convert imageCost value to two decimal point value
        return ConvertToTwoDecimalFloat(imageCost);

    }

    // This function will update the views in viewholder with correct values.
    private void displayValues(TextView quantity, TextView price, TableRow row, int size, int position) {
        // First check if quantity is greater than 0, then set the values
        if(mImageList.get(position).get(size).getProductQuantity() > 0) {

            // A recycled holder may have this row hidden from an earlier item
            row.setVisibility(View.VISIBLE);

            quantity.setText(String.valueOf(mImageList.get(position).get(size).getProductQuantity()));

            // Each row's price is rounded on its own, so the shown row prices may not add up
            // exactly to the rounded image total.
            price.setText(String.valueOf(ConvertToTwoDecimalFloat(AppState2.getInstance().calculateCost(
                                mImageList.get(position).get(size).getProductPrice(),
                                mImageList.get(position).get(size).getProductQuantity()))));
        // Else, incase quantity is 0, then hide that row
        } else {
            row.setVisibility(View.GONE);
        }
    }

    // The function converts number to two decimal float.
    private double ConvertToTwoDecimalFloat(double number) {
        // Locale.US keeps a dot as the decimal separator. With a comma locale, Double.valueOf
        // could not parse the formatted text. For example, 3.14159 formats as "3.14" and comes
        // back as 3.14.
        return Double.valueOf(String.format(Locale.US, "%.2f", number));
    }

//=======================================================================
    //.............. View Holder class for recycler view ................
//=======================================================================
    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * The holder finds every view once per inflated row, so binding does not repeat the
         * findViewById lookups.
         */
        public final ImageView imageView;
        public final TextView size4x6quantity, size5x7quantity, size8x10quantity, size4x4quantity;
        public final TextView size4x6price, size5x7price, size8x10price, size4x4price;
        public final TableRow row4x6, row5x7, row8x10, row4x4;
        public final TextView imageCost;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.review_order_item_imageview);
            size4x6quantity = (TextView) view.findViewById(R.id.review_size_4x6_quantity);
            size5x7quantity = (TextView) view.findViewById(R.id.review_size_5x7_quantity);
            size8x10quantity = (TextView) view.findViewById(R.id.review_size_8x10_quantity);
            size4x4quantity = (TextView) view.findViewById(R.id.review_size_4x4_quantity);

            size4x6price = (TextView) view.findViewById(R.id.review_size_4x6_prices);
            size5x7price = (TextView) view.findViewById(R.id.review_size_5x7_prices);
            size8x10price = (TextView) view.findViewById(R.id.review_size_8x10_prices);
            size4x4price = (TextView) view.findViewById(R.id.review_size_4x4_prices);

            row4x6 = (TableRow) view.findViewById(R.id.row_4x6);
            row5x7 = (TableRow) view.findViewById(R.id.row_5x7);
            row8x10 = (TableRow) view.findViewById(R.id.row_8x10);
            row4x4 = (TableRow) view.findViewById(R.id.row_4x4);

            imageCost = (TextView) view.findViewById(R.id.review_order_image_price);


        }
    }
}
