/*
 * Backs a ListView with DIDL objects in the platform's one-line item layout, showing each object's
 * title instead of its toString text.
 */
package com.dorvezo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Lists DIDL objects by title; a container's title ends with "/".
 */
public class FileArrayAdapter extends ArrayAdapter<DIDLObject> {

    public FileArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView does the inflation and view recycling; only the text is overwritten.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        DIDLObject item = getItem(position);
        tv.setText(item instanceof Container ? item.getTitle() + "/" : item.getTitle());
        return tv;
    }
}
