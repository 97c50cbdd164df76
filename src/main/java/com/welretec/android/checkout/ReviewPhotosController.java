/*
 * Shows in a review grid the cart rows that have something ordered. showReview stores the context
 * and activity, copies into a fresh list every cart row whose product quantities sum above zero,
 * and binds that list to a ReviewPhotosAdapter. The grid has 1 column on small screens and 2
 * otherwise. The list is rebuilt on each call from the row lists returned by AppState2.getCart.
 */
package com.welretec.android.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.fragments.classes.ReviewPhotosAdapter;
import com.welretec.android.model.ProductModel;
import com.welretec.android.utils.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class ReviewPhotosController {

    private Context context;
    private Activity activity;
    private ArrayList<List<ProductModel>> cart;

    public void showReview(View
                                   rootView, Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // A new list on every call keeps rows from an earlier review from appearing twice.
        this.cart = new ArrayList<>();
        filterNonEmptyRows();
        setupReviewPhotos(rootView);
    }

    private void setupReviewPhotos(View rootView) {
        ReviewPhotosAdapter adapter = new ReviewPhotosAdapter(context, activity, cart);
        GridLayoutManager horizontalLayoutManager;

        switch (activity.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                horizontalLayoutManager = new GridLayoutManager(context, 1);
                break;
            default:
                horizontalLayoutManager = new GridLayoutManager(context, 2);
                break;
        }
        RecyclerView recyclerView = (RecyclerView) rootView.
                findViewById(R.id.review_photo_recycler_view);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new GridSpacingDecoration
                (context, R.dimen.item_offset));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Uses the first row's length for every row, so all rows are assumed to be that long. For
     * example, rows with quantities [0,0] and [1,0] keep only the second.
     */
    private void filterNonEmptyRows() {
        for (int i = 0; i < AppState2.getInstance().getCart().size(); i++) {
            int quantity = 0;
            for (int j = 0;
                 j < AppState2.getInstance().getCart().get(0).size(); j++) {
                quantity += AppState2.getInstance().getCart().get(i).get(j).getProductQuantity();
            }
            if (quantity > 0) {
                cart.add(AppState2.getInstance().getCart().get(i));
            }
        }
    }
}
