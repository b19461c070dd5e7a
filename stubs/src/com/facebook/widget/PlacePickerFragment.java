// Stand-in for the Facebook SDK 3's PlacePickerFragment, which can't be had here: lists the
// stand-in Graph's places, nearest to setLocation first; a tap selects one.
package com.facebook.widget;

import android.location.Location;
import android.os.Bundle;
import android.widget.ListView;

import com.facebook.StandInGraph;
import com.facebook.model.GraphPlace;
import com.facebook.model.JsonGraphObject;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlacePickerFragment extends PickerFragment<GraphPlace> {

    private Location mLocation;

    public PlacePickerFragment() {
        this(null);
    }

    public PlacePickerFragment(Bundle args) {
        super(args, ListView.CHOICE_MODE_SINGLE, android.R.layout.simple_list_item_single_choice);
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    @Override
    List<JsonGraphObject> fetch() {
        List<JsonGraphObject> places = StandInGraph.places();
        if (mLocation != null) {
            Collections.sort(places, new Comparator<JsonGraphObject>() {
                @Override
                public int compare(JsonGraphObject a, JsonGraphObject b) {
                    return Float.compare(distanceTo(a), distanceTo(b));
                }
            });
        }
        return places;
    }

    private float distanceTo(JsonGraphObject place) {
        JSONObject location = place.getInnerJSONObject().optJSONObject("location");
        float[] results = new float[1];
        Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                location.optDouble("latitude"), location.optDouble("longitude"), results);
        return results[0];
    }

    /** The tapped place, or null. */
    public GraphPlace getSelection() {
        int position = mListView.getCheckedItemPosition();
        return position == ListView.INVALID_POSITION ? null : mItems.get(position);
    }
}
