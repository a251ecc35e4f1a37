/*
 * Supplies rows for a list of camera devices kept in the shared ContactManager. Depending on the
 * constructor flag it lists either the user's own devices or other users' devices, optionally only
 * online ones. getCount, getItem and getView pass the same two flags to the contact manager, so
 * positions line up across them. Each row shows a status icon and a name colored by device state,
 * plus the owner's name for other users' devices. As an IMUserListener it refreshes the list on
 * the UI thread when a user changes; additions and removals are ignored.
 */
package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriza.im.ContactManager;
import com.renriza.im.IMUser;
import com.renriza.im.IMUserListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

class CameraListAdapter extends BaseAdapter implements IMUserListener
{
	/**
	 * This filter is passed to every ContactManager query, so changing it alters both counts and
	 * positions.
	 */
	private boolean mShowOnlineOnly = false;
	private Bitmap 	mOnlineBitmap;
	private Bitmap 	mOfflineBitmap;
	private Bitmap 	mDisabledBitmap;	
	private Bitmap 	mPrivateBitmap;
	/**
	 * Selects the user's own devices (true) or other users' devices (false). It also decides the
	 * icon rules and whether the settings icon and owner line appear.
	 */
	private boolean mIsMine 	= true;	
	private Activity mActivity 	= null;		
	/**
	 * Taken from the singleton once, at construction. While it is null the list reports zero rows.
	 */
	private ContactManager mContactManager = null;
	
	public CameraListAdapter(Activity activity, boolean isMine)
	{
		mActivity = activity;		
		mIsMine   = isMine;
		mContactManager = MyStaticObject.getInstance().getContactManager();		
		// The four status icons are decoded once here and shared by all rows, instead of being
		// decoded per getView call.
		mOnlineBitmap   = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.device_status_enable);
		mOfflineBitmap  = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.device_status_offline);			
		mDisabledBitmap = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.device_status_disable);		
		mPrivateBitmap  = BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.device_status_private);
	}

	public int getCount() 
	{
		if(mContactManager != null)
			return mContactManager.getNumOfUsers(mIsMine, mShowOnlineOnly);
		else
			return 0;
	}

	public Object getItem(int position) 
	{
		if(mContactManager != null)
			return mContactManager.getUser(position, mIsMine, mShowOnlineOnly);
		else
			return null;
	}

	/**
	 * The position serves as the ID, so IDs change whenever the filter or the contact list shifts.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder 
	{
        ImageView imageView;
        ImageView imageViewConfig;
        TextView  topText;
        TextView  bottomText;        
    }
	
	//
	// Returns a view displaying an item in the current list
	//
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Convert view so we can reuse it
        ViewHolder holder;
        // A new row is inflated only when the list has no recycled view to reuse.
        if (convertView == null) 
        {
        	//Inflate view(row)
        	LayoutInflater vi	= (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView			= vi.inflate(R.layout.row, null);

            // Create the view holder
            holder = new ViewHolder();            
            holder.imageView    = (ImageView) convertView.findViewById(R.id.SEEDONKICON);
            holder.topText      = (TextView)  convertView.findViewById(R.id.TOPTEXT);
            holder.bottomText   = (TextView)  convertView.findViewById(R.id.BOTTOMTEXT);
            holder.imageViewConfig = (ImageView) convertView.findViewById(R.id.imageView1);
                        
            // Only own devices get a clickable settings icon. It is made non-focusable so the row
            // itself stays clickable, and tapping it opens the icon view's context menu. The
            // position tag is set only when the row is first inflated.
            if(mIsMine)
            {        
                holder.imageViewConfig.setFocusable(false);
                holder.imageViewConfig.setTag(Integer.toString(position));
                holder.imageViewConfig.setOnClickListener(new View.OnClickListener() 
	            {
                    public void onClick(View listItem) 
                    {
                    	//To display the context menu
                        listItem.showContextMenu();
                    }
                });  
            }
            else
            {
	            // INVISIBLE hides the icon but keeps its space, so other users' rows keep the same
	            // layout.
	            holder.imageViewConfig.setVisibility(View.INVISIBLE);
            }
            
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag(); //Recycle existing view
        }

        // Set the text for the row
        if(mContactManager != null)
        {
        	IMUser user = mContactManager.getUser(position, mIsMine, mShowOnlineOnly);
        	if(user != null)
        	{
        		//Set device status icon
        		boolean showBoldText = false;
        		if(holder.imageView != null)
        		{
        			if(mIsMine)
        			{
        				// Own devices: disabled shows the disabled icon; offline, or online
        				// without video, shows the offline icon; otherwise the private or online
        				// icon with dark text.
        				if(user.isDisabledDevice())
        				{
        					holder.imageView.setImageBitmap(mDisabledBitmap);
        				}
        				else if(user.isOffline() || (user.isOnline() && !user.isVideo()))
        				{
        					holder.imageView.setImageBitmap(mOfflineBitmap);        					
        				}
        				else
        				{        					
        					if(user.isPrivateDevice())
        					{	
        						holder.imageView.setImageBitmap(mPrivateBitmap);
        						showBoldText = true;
        					}
        					else
        					{	
        						holder.imageView.setImageBitmap(mOnlineBitmap);
        						showBoldText = true;
        					}
        				}
        			}
        			else
        			{
        				// Other users' devices: offline or no video, disabled, and private all
        				// show the disabled icon. Only an online, video-capable, public device
        				// gets the online icon and dark text.
        				if(user.isOffline() || (user.isOnline() && !user.isVideo()))
        				{
        					holder.imageView.setImageBitmap(mDisabledBitmap);
        				}
        				else
        				{
        					if(user.isDisabledDevice())	
        					{	
        						holder.imageView.setImageBitmap(mDisabledBitmap);
        					}
        					else if(user.isPrivateDevice())
        					{	
        						holder.imageView.setImageBitmap(mDisabledBitmap);
        					}
        					else
        					{	
        						holder.imageView.setImageBitmap(mOnlineBitmap);
        						showBoldText = true;
        					}
        				}
        			}       			
        		}
        		
        		if(holder.topText != null)
        		{
	        		holder.topText.setText(user.getDispName());
	        		if(showBoldText)
	        			holder.topText.setTextColor(Color.BLACK);
	        		else
	        			holder.topText.setTextColor(Color.LTGRAY);
        		}
        		
        		if(holder.bottomText != null)
        		{
	            	// Own rows hide the owner line entirely (GONE), so it takes no space.
	            	if(mIsMine)	        	
	            		holder.bottomText.setVisibility(View.GONE);
	            	else
	            	{
	            		Collection<IMUser> buddiesCollection 	= MyStaticObject.getInstance().getContactManager().getBuddies();
	            		Iterator<IMUser> buddiesIterator  = buddiesCollection.iterator();
	            		String ownerDisplayName = null;
	            		// For example, "home:porch" becomes owner "home". A name with no colon is
	            		// used whole, and an empty name yields no token, so owner stays empty.
	            		String owner = user.getUname(); //owner is typically in the form owner:cameraname
	            		StringTokenizer st = new StringTokenizer(owner, ":");
	                    if( st.hasMoreTokens() )
	                    	owner = st.nextToken();
	                    while (buddiesIterator.hasNext()) 
	    		        {
	    		        	IMUser buddy = buddiesIterator.next();
	    		        	if(owner.equals(buddy.getUname()))
	    		        	{	
	    		        		ownerDisplayName = buddy.getDispName();
	    	                	break;
	    		        	}	
	    		        }
	                    // Falls back to the raw owner name when no buddy matched, or when the
	                    // match has a null, "NONE" or empty display name.
	                    if((ownerDisplayName==null) || 
	                       ownerDisplayName.equals("NONE") || 
	                       (ownerDisplayName.length()<=0)	
	                      )
	                    {
	                    	holder.bottomText.setText(owner);	                    	
	                    }
	                    else
	                    {
	                    	holder.bottomText.setText(ownerDisplayName);
	                    }	            		
	            	}
        		}
        	}
        }
        
        return convertView;
	}

	public void userAdded(IMUser user) {}
	public void userRemoved(IMUser user) {}	
	public void userChanged(IMUser user, int changeType) 
	{
		MyStaticObject.println("List DeviceListAdapter::userChanged u="+user.getDispName());
		// Posting to the UI thread is needed because notifyDataSetChanged must run there, and this
		// callback can arrive on another thread.
		mActivity.runOnUiThread(
	        new Runnable() {
	            public void run() {
                	CameraListAdapter.this.notifyDataSetChanged();
	            }
	        }
		);
		
	}
	
	/**
	 * This only stores the flag. The list shows the new filter after the next notifyDataSetChanged
	 * or redraw.
	 */
	public void setShowOnlineOnly(boolean showOnlineOnly)
	{
		this.mShowOnlineOnly = showOnlineOnly;
	}
	
}
