/*
 * Wraps a plain AlertDialog that shows labels in a vertical RecyclerView. Tapping a label closes
 * the dialog and passes the label to the SelectLabelInterface given in the constructor. The view
 * is inflated and the dialog is built in the constructor, but the adapter is only created in
 * showDialog, so labelHash is read when the dialog opens.
 */
package com.minelix.authservice.viewHelpers.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.viewHelpers.adapters.SelectLabelAdapter;

import java.util.Map;

public class SelectLabelDialogHelper implements SelectLabelAdapter.SelectLabelAdapterInterface
{
    public interface SelectLabelInterface
    {
        void selectLabelItem( String item );
    }

    private Context context;
    private AlertDialog alertDialog;
    private RecyclerView allLabelRecyclerView;
    private SelectLabelInterface selectLabelInterface;
    private Map<String, String> labelHash;

    public SelectLabelDialogHelper( Context context,  Map<String, String> labelHash, SelectLabelInterface selectLabelInterface )
    {
        this.context = context;
        // The dialog is built before labelHash is assigned. This works because createDialog only
        // inflates the view and looks up the RecyclerView, and it never reads the map.
        this.alertDialog = createDialog();
        this.labelHash = labelHash;
        this.selectLabelInterface = selectLabelInterface;
    }

    private AlertDialog createDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        LayoutInflater layoutInflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = layoutInflater.inflate( R.layout.select_label_dialog_layout, null );

        initViews( view );
        builder.setView( view );
        return builder.create();
    }

    private void setAdapter()
    {
        allLabelRecyclerView.setLayoutManager( new LinearLayoutManager( context, LinearLayoutManager.VERTICAL, false ) );
        SelectLabelAdapter adapter = new SelectLabelAdapter( context, labelHash, this );
        allLabelRecyclerView.setAdapter( adapter );
    }

    private void initViews(View view)
    {
        allLabelRecyclerView = view.findViewById( R.id.label_dialog_rv );
    }

    public void showDialog()
    {
        // Each call sets a new layout manager and adapter on the RecyclerView before the dialog is
        // shown.
        setAdapter();
        alertDialog.show();
    }

    public boolean isVisible()
    {
       return alertDialog.isShowing();
    }

    @Override
    public void selectLabelAdapterItemCallback(String label)
    {
        alertDialog.dismiss();
        selectLabelInterface.selectLabelItem( label );
    }
}
