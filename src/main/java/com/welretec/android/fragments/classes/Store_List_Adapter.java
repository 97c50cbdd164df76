/*
 * Adapts a list of Store_Detail.StoresBean items to a BaseAdapter for a store picker. The count
 * and the items come straight from the list passed to the constructor. getView inflates
 * storepicker_item and fills its three TextViews from the bean at that position.
 */
package com.welretec.android.fragments.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welretec.android.R;

import java.util.List;

public class Store_List_Adapter extends BaseAdapter {

    private final Context mContext;
    private final List<Store_Detail.StoresBean> mStoreitem;

    private LayoutInflater inflater;
    private Store_Detail.StoresBean storesBean = new Store_Detail.StoresBean();

    public Store_List_Adapter(Context context, List<Store_Detail.StoresBean> storitem) {
        this.mContext = context;
        this.mStoreitem = storitem;
    }

    @Override
    public int getCount() {
        // The list is held by reference, not copied, so changes the caller makes to it show up on
        // the next count or getView call.
        return mStoreitem.size();
    }

    @Override
    public Object getItem(int position) {
        return mStoreitem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = layoutInflater.inflate(R.layout.storepicker_item, parent, false);

        // The row shows the store name, then "street, city" joined by a comma and a space, then
        // the distance followed by " mi"; a distance of 2.5, for example, is shown as "2.5 mi".
        Store_Detail.StoresBean storesBean = (Store_Detail.StoresBean) getItem(position);
        ((TextView) convertView.findViewById(R.id.storepicker_store_address1)).setText(storesBean.getName());
        ((TextView) convertView.findViewById(R.id.storepicker_store_address2)).setText(storesBean.getStreetName() + ", " + storesBean.getCity());
        ((TextView) convertView.findViewById(R.id.storepicker_store_distance)).setText(storesBean.getDistance() + " mi");

        return convertView;
    }
}
