/*
 * Shows a pinned-header list backed by PinnedListViewAdapter and restores the row the user left
 * from. Tapping a row saves its position under "disclosureIndex" in the "GMATESMART" preferences
 * and asks the host HomeActivity to open that item. When the view is created, setListView reads
 * the saved index, scrolls near it and resets it to 0, so the restore happens once. Each onResume
 * reloads the adapter's data through initListData.
 */
package com.lorvevan.gmatesmartplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.desmond.parallaxviewpager.ListViewFragment;
import com.lorvevan.gmatesmartplus.msp.PinnedListViewAdapter;
import com.lorvevan.gmatesmartplus.util.PinnedHeaderListView;

public class HomeFragment extends ListViewFragment {
	public static final String TAG = "HomeFragment";
	private ProgressDialog my_dialog = null;
	private Context mCtx = null;
	private boolean mLockListView = true;
	public PinnedHeaderListView listView = null;
	public PinnedListViewAdapter adapter = null;
	private View vFragment = null;

	/**
	 * The position goes into the arguments bundle so it survives fragment recreation and is read
	 * back in onCreateView.
	 */
	public static Fragment newInstance(final int position) {
		Fragment fragment = new HomeFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		mCtx = getActivity();
		mPosition = getArguments().getInt("position");

		vFragment = inflater.inflate(R.layout.fragment_home, container, false);

		listView = (PinnedHeaderListView) vFragment.findViewById(R.id.list);

		// mListView and mPosition are inherited from ListViewFragment, and setListViewTop works
		// through mListView, so it must be assigned here first.
		mListView = listView;
		adapter = new PinnedListViewAdapter(getActivity(), R.layout.listview_item);
		listView.setPinnedHeaderInterface(adapter);
		listView.setAdapter(adapter);
		setListView();
		setListViewOnScrollListener();
		// The scroll callback body is empty, so scrolling triggers nothing extra in this class.
		setListenerOnListviewScroll(new listenerOnListviewScroll(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}});
		return vFragment;
	}
	public void setListViewTop() {
		mListView.setSelection(0);
	}
	private void setListView() {
		SharedPreferences sp1 = getActivity().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);

		// A value of 0 means no saved row; a saved 1 selects the first row after the header, and
		// values 2 to 7 leave the list where it is.
		if (sp1.getInt("disclosureIndex", 0) != 0) {

			int disclosureIndex = sp1.getInt("disclosureIndex", 0);
			if (disclosureIndex !=0) {
				if(disclosureIndex == 1){
					listView.setSelectionAfterHeaderView();
				} else if (disclosureIndex >= 8) {
                    // This rounds down to a multiple of 8. For index 13, temp is 5 and the
                    // selection is 13-(8-5)=10; for index 8, temp is 0 and the selection is 0.
                    int temp = (disclosureIndex % 8);
					// Below API 21 the list is not moved, but the saved index is still cleared.
					if (Build.VERSION.SDK_INT >= 21) {
						listView.setSelectionFromTop(disclosureIndex-(8-temp), 0);
					}
				}
			}
			// Resetting to 0 makes the restore one-shot; commit writes synchronously before the
			// click handler is attached.
			SharedPreferences.Editor editor = sp1.edit();
			editor.putInt("disclosureIndex", 0);
			editor.commit();
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                SharedPreferences sp1 = getActivity().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp1.edit();
                editor.putInt("disclosureIndex", position);
                editor.commit();
                ((HomeActivity) getActivity()).goDisClosureActvity(position);
            }
        });
	}

	public void initListData() {
		if (adapter == null) return;
		
		// readDB returns the loaded row count; when it is positive, readDB runs a second time
		// before the refresh.
		int size = adapter.readDB();
		if (size <= 0) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.readDB();
		}
		// This runs on every path, so the list redraws even when size is 0 or negative.
		adapter.notifyDataSetChanged();
		Log.w(TAG,"!!!!!initListData:"+ size);
	}


	@Override
	public void onResume() {
        super.onResume();
        Log.w(TAG,"!! fragment on resume");    
        // Reloads each time the fragment resumes, including on return from the activity opened by
        // an item click.
        initListData();
	}
	
}
