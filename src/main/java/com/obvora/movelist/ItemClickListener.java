/*
 * Callback told which command was chosen, along with the view it came from.
 */
package com.obvora.movelist;

import android.view.View;

public interface ItemClickListener {

    public void onItemClick(Command cmd, View view);
    
}
