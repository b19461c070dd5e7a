// Stand-in for the Facebook SDK 3's FriendPickerFragment, which can't be had here: lists the
// stand-in Graph's friends; several can be ticked.
package com.facebook.widget;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.facebook.StandInGraph;
import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;

import java.util.ArrayList;
import java.util.List;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

    public FriendPickerFragment() {
        this(null);
    }

    public FriendPickerFragment(Bundle args) {
        super(args, ListView.CHOICE_MODE_MULTIPLE, android.R.layout.simple_list_item_multiple_choice);
    }

    @Override
    List<JsonGraphObject> fetch() {
        return StandInGraph.friends();
    }

    /** The ticked friends. */
    public List<GraphUser> getSelection() {
        List<GraphUser> selection = new ArrayList<GraphUser>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mItems.size(); i++) {
            if (checked.get(i)) {
                selection.add(mItems.get(i));
            }
        }
        return selection;
    }
}
