/*
 * Dialog fragment that lists selectable icons: a "None" placeholder followed by every entry from
 * HashImageHelper, sorted by key. onCreateView inflates the layout and creates the empty list, and
 * onActivityCreated fills the list and attaches the adapter. The adapter reports taps back through
 * pickIconListItemClicked, which forwards the name to the hosting activity and closes the dialog.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.minelix.authservice.R;
import com.minelix.authservice.helpers.HashImageHelper;
import com.minelix.authservice.models.PickIcon;
import com.minelix.authservice.viewHelpers.adapters.PickIconListAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class PickIconDialog extends DialogFragment implements PickIconListAdapter.PickIconListAdapterInterface
{
    public interface PickIconDialogInterface
    {
        void pickIconDialogListItemClicked( String item );
    }

    private PickIconDialogInterface pickIconDialogInterface;
    private Activity activity;
    private ListView listView;
    private ArrayList<PickIcon> iconsList;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            pickIconDialogInterface = (PickIconDialogInterface) activity;
            // The activity is kept only if the cast succeeds; on failure both fields stay null.
            this.activity = activity;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pick_icon_dialog_fragment, container, false);
        iconsList = new ArrayList<>();
        listView = view.findViewById(R.id.pick_icons_list_view);
        return view;
    }

    public static void show(FragmentManager fragmentManager)
    {
        final PickIconDialog pickIconDialog = new PickIconDialog();
        pickIconDialog
                .show( fragmentManager, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so iconsList and listView already exist here.
        populateList(iconsList);
        PickIconListAdapter pickIconListAdapter = new PickIconListAdapter( activity, this, iconsList, activity.getResources(), getActivity());
        listView.setAdapter(pickIconListAdapter);
    }

    private void populateList(ArrayList<PickIcon> iconsList)
    {
        Activity activity = getActivity();
        // Copying into a TreeMap orders the icons by key name, so "alpha" comes before "beta"
        // whatever order the source map has.
        Map<String, Integer> hashImages = new TreeMap<String, Integer>(HashImageHelper.GetHashImages());
        // The placeholder is added before the loop, so "None" always leads the list.
        iconsList.add(new PickIcon(activity.getDrawable(R.drawable.gallery_placeholder_128x128), "None"));

        for ( Map.Entry<String, Integer> data : hashImages.entrySet())
        {
            iconsList.add( new PickIcon( activity.getDrawable( data.getValue()), data.getKey()));
        }
    }

    @Override
    public void pickIconListItemClicked(String item)
    {
        // The activity receives the tapped key, or "None" for the placeholder, and then the dialog
        // closes.
        pickIconDialogInterface.pickIconDialogListItemClicked( item );
        this.dismiss();
    }
}
