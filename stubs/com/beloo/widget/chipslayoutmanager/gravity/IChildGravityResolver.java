// Stand-in for com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver (BelooS
// ChipsLayoutManager, not served by any registry here): gives the gravity of the item at a position
// inside its row.
package com.beloo.widget.chipslayoutmanager.gravity;

public interface IChildGravityResolver {
    int getItemGravity(int position);
}
