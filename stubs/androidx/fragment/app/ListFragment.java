// Stand-in for androidx.fragment.app.ListFragment (not served here): a Fragment whose view holds a
// list with the id android.R.id.list.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ListFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		return list;
	}

	public ListView getListView() {
		return (ListView) getView().findViewById(android.R.id.list);
	}
}
