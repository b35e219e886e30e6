/*
 * ArrayAdapter of strings built with a null context and resource 0; placeholderOp throws a
 * NullPointerException.
 */
package com.pelvino.triton;

import android.widget.ArrayAdapter;

public class StringListAdapter extends ArrayAdapter<String>
{
    protected StringListAdapter()
    {
        super(null, 0);
    }

    public void placeholderOp()
    {
        throw null;
    }
}
