/*
 * Lists the cart so sizes and quantities can be chosen. The constructor captures AppState2's cart
 * list once, and showSizeQuantity switches the picker to Selection mode before binding that list
 * to a MediaSizeQuantityAdapter in a vertical RecyclerView.
 */
package com.welretec.android.checkout;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welretec.android.R;
import com.welretec.android.fragments.classes.MediaSizeQuantityAdapter;
import com.welretec.android.model.ProductModel;
import com.welretec.android.utils.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class SizeQuantityController {

    private final Context context;
    private final Activity activity;
    private final ArrayList<List<ProductModel>> cart;

    public SizeQuantityController(Context context, Activity activity) {
        this.activity = activity;
        this.context = context;
        // Captured at construction, so AppState2.init() should have run first. Otherwise this is
        // the empty list getCart returns when there is no cart.
        this.cart = AppState2.getInstance().getCart();
    }

    public void showSizeQuantity(View rootView) {
        // Passed as an ordinal because AppState2 takes the mode as an int index into PickerMode.
        AppState2.getInstance().setMediaMode(MediaPickerController.PickerMode.Selection.ordinal());
        setupSizeQuantityList(rootView);
    }

    private void setupSizeQuantityList(View rootView) {
        MediaSizeQuantityAdapter adapter = new MediaSizeQuantityAdapter(context, activity, cart);
        LinearLayoutManager mediaLayoutManager = new LinearLayoutManager(this.context);

        RecyclerView recyclerView = (RecyclerView) rootView.
                findViewById(R.id.media_size_quantity_recycler_view);
        // Tells RecyclerView that adapter content changes never change the view's own size, so it
        // can skip relayout of the whole view on item updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mediaLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new GridSpacingDecoration
                (context, R.dimen.item_offset));
        recyclerView.setAdapter(adapter);
    }
}
