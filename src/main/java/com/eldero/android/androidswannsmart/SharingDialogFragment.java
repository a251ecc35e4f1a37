package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renriza.im.ContactManager;
import com.renriza.im.IMUser;

import java.util.Collection;
import java.util.Iterator;

/**
 * Lets the user pick which buddies may share the device set through setSelectedUsername.
 */
public class SharingDialogFragment extends DialogFragment
{ 
    private String mContextMenuSelectedUsername = null;
    
    // These are the buddies that the current user may share with.
    private String[] mSharingUsernames = null;
    private String[] mSharingDisplays = null;
    private boolean[] mSharingSelections = null;

    /**
     * Invoked when the dialog is first created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This lets us check and find out all of the buddies that are present.
        Activity activity = getActivity();
        mContextMenuSelectedUsername = getArguments().getString("username");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ContactManager contactManager = MyStaticObject.getInstance().getContactManager();
        IMUser deviceUser = contactManager == null ? null : contactManager.getUser(mContextMenuSelectedUsername, true, false);
        
        // Cleared on every build so the OK handler never works on arrays left from an earlier
        // dialog.
        mSharingUsernames = null;
        mSharingDisplays = null;
        mSharingSelections = null;
        
        if (null == deviceUser)
        {
        	// No buttons are set here, so SharingClickListener cannot run with the null arrays.
        	return builder.create();
        }
        
        // We found the current user, so let's populate the dialog.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.sharing_dialog, null);
        ListView sharingListView = (ListView)dialogView.findViewById(R.id.sharing_sharing_listview);

        Collection<IMUser> buddiesCollection = contactManager.getBuddies();
        int buddiesCount = buddiesCollection.size();
        if (buddiesCount > 0)
        {
            mSharingUsernames = new String[buddiesCount];
            mSharingDisplays = new String[buddiesCount];
            mSharingSelections = new boolean[buddiesCount];
            // The adapter wraps this same array, so names written in the loop below appear without
            // setting the adapter again.
            final ArrayAdapter<String> sharingListAdapter = 
                    new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, mSharingDisplays);
            sharingListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            sharingListView.setAdapter(sharingListAdapter);
            
            // Now lets loop the buddies and put them in the listview.
            Iterator<IMUser> buddiesIterator = buddiesCollection.iterator();
            // i follows the collection's iteration order; the three arrays and the list positions
            // all share this index.
            int i = 0;
            while (buddiesIterator.hasNext())
            {
                IMUser user = buddiesIterator.next();
                String username = user.getUname();
                String displayName = user.getDispName();
                
                mSharingUsernames[i] = username;
                // A display name of "NONE" or an empty one falls back to the username.
                if ((displayName.equals("NONE") || 0 >= displayName.length()))
                {
                    displayName = username;
                }
                mSharingDisplays[i] = displayName;
                boolean isInThere = deviceUser.isInSharedTo(mSharingUsernames[i]);
                mSharingSelections[i] = isInThere;
                sharingListView.setItemChecked(i, isInThere);
                
                i++;
            }
            
            sharingListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener()
                    {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Mirrors the list's own checked state; both start from isInThere
                            // above.
                            mSharingSelections[position] = !mSharingSelections[position];
                        }
                    });
    
            builder.setTitle(getString(R.string.share_menu_title));
            builder.setView(dialogView);
            builder.setNegativeButton(R.string.cancel_button_title, null);
            builder.setPositiveButton(R.string.ok_button_title, new SharingClickListener());
            return builder.create();
        }
        // With no buddies the dialog also has no buttons, for the same reason as above.
        return builder.create();
    }

    /**
     * Set the "selected" username
     * 
     * Pre: none.
     * Post: none.
     */
    public void setSelectedUsername(String username)
    {
        // Must be called before the dialog is shown, because onCreateDialog looks this user up. The
        // arguments keep it for the dialog that Android recreates after a rotation or restore.
        mContextMenuSelectedUsername = username;
        Bundle args = new Bundle();
        args.putString("username", username);
        setArguments(args);
    }

    /**
     * Handles the OK button in the SharingDialogFragment by applying the sharing selections.
     */
    private class SharingClickListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            ContactManager contactManager = MyStaticObject.getInstance().getContactManager();
            int cnt = mSharingSelections.length;
            for (int i = 0; i < cnt; i++)
            {
                // setShare is sent for every buddy, including those whose selection did not
                // change.
                contactManager.setShare(mSharingSelections[i], mSharingUsernames[i], mContextMenuSelectedUsername);
            }
        }
    }
}
