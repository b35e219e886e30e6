/*
 * Every method here, including the four BaseAdapter overrides a list view calls, runs throw null,
 * which raises a NullPointerException, so the adapter yields no rows or views.
 */
package com.pelvino.triton;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class PlaceholderAdapter extends BaseAdapter
{
    public void placeholderOp()
    {
        throw null;
    }

    @Override
    public int getCount()
    {
        throw null;
    }

    @Override
    public Object getItem(int position)
    {
        throw null;
    }

    @Override
    public long getItemId(int position)
    {
        throw null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        throw null;
    }
}
