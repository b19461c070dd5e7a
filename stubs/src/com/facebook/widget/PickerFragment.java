// Stand-in for the Facebook SDK 3's PickerFragment, which can't be had here: a support Fragment
// with a Done button over a list of the stand-in Graph's objects; loadData fills the list.
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.model.GraphObject;
import com.facebook.model.JsonGraphObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Done button over a ListView in onCreateView; loadData, called after it, fills the list
 * with fetch's names, and row and Done taps reach the set listeners.
 */
public abstract class PickerFragment<T extends GraphObject> extends Fragment {

    public interface OnDoneButtonClickedListener {
        void onDoneButtonClicked(PickerFragment<?> fragment);
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(PickerFragment<?> fragment);
    }

    public interface OnErrorListener {
        void onError(PickerFragment<?> fragment, FacebookException error);
    }

    protected final List<JsonGraphObject> mItems = new ArrayList<JsonGraphObject>();
    protected ListView mListView;
    private final int mChoiceMode;
    private final int mRowLayout;
    private OnDoneButtonClickedListener mOnDoneButtonClickedListener;
    private OnSelectionChangedListener mOnSelectionChangedListener;

    PickerFragment(Bundle args, int choiceMode, int rowLayout) {
        if (args != null) {
            setArguments(args);
        }
        mChoiceMode = choiceMode;
        mRowLayout = rowLayout;
    }

    /** The stand-in Graph's objects that this picker lists, in the order shown. */
    abstract List<JsonGraphObject> fetch();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(getActivity());
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDoneButtonClickedListener != null) {
                    mOnDoneButtonClickedListener.onDoneButtonClicked(PickerFragment.this);
                }
            }
        });
        mListView = new ListView(getActivity());
        mListView.setChoiceMode(mChoiceMode);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnSelectionChangedListener != null) {
                    mOnSelectionChangedListener.onSelectionChanged(PickerFragment.this);
                }
            }
        });
        layout.addView(done);
        layout.addView(mListView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    /**
     * forceReload is ignored here, so every call clears mItems and fetches again, while the SDK's
     * picker uses it to decide whether to reload data it already holds.
     */
    public void loadData(boolean forceReload) {
        mItems.clear();
        mItems.addAll(fetch());
        List<String> names = new ArrayList<String>();
        for (JsonGraphObject item : mItems) {
            names.add(item.getName());
        }
        mListView.setAdapter(new ArrayAdapter<String>(getActivity(), mRowLayout, names));
    }

    public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
        mOnDoneButtonClickedListener = listener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mOnSelectionChangedListener = listener;
    }

    /** The stand-in Graph's listings never fail, so the listener is never told. */
    public void setOnErrorListener(OnErrorListener listener) {
    }
}
