/*
 * Callback taking a clicked view and its position in a list.
 */
package com.sollatix.checkinbeauty.billing;

import android.view.View;

public interface IRecyclerClickListener {
    void onClick(View view, int position);
}
