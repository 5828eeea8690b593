/*
 * Adapter that binds purchased magazines to grid cells, each with a thumbnail, a title and a
 * delete button. The fragment supplies the data through setData, which keeps a reference to the
 * list and copies its items into the adapter. Deleting an item asks for confirmation, removes the
 * purchase record from the local database, and then rebuilds the adapter from the trimmed list.
 * Tapping a cell is passed to a DownloadMagazineListener for that magazine.
 */
package com.torsanix.hysteriamagazine.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsanix.hysteriamagazine.database.DownloadedMagazineDataSource;
import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.home.DownloadMagazineListener;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.ImageLoader;
import com.selnoza.hysteriamagazine.R;

import java.util.List;

public class Purchase_Fragment_Adapter extends ArrayAdapter<Magazine> {
    private Context context;
    private Activity activity;
    private LayoutInflater inflater;
    private ImageLoader downloader;
    /**
     * The list last passed to setData; delete removes entries from this same list object.
     */
    private List<Magazine> list;

    public Purchase_Fragment_Adapter(Context context, Activity activity) {
	// The base-class layout resource is not used by this getView, which inflates its own cell
	// layout.
	super(context, android.R.layout.simple_list_item_2);
	this.context = context;
	this.activity = activity;
	inflater = LayoutInflater.from(context);
	// Loads thumbnails and shows the placeholder drawable until an image is available.
	downloader = new ImageLoader(context, R.drawable.no_image_placeholder);
    }

    public void setData(List<Magazine> list) {
	this.list = list;
	// The adapter's items are cleared even for a null list, so setData(null) empties the grid.
	clear();
	if (list != null) {
	    addAll(this.list);
	}
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

	View row = inflater.inflate(R.layout.fragment_purchase_griddata, null);
	ImageView imgIcon = (ImageView) row.findViewById(R.id.fragment_purchase_rawdata_imageview);
	TextView name = (TextView) row.findViewById(R.id.fragment_purchase_rawdata_name);
	 
	
	Button btnDelete = (Button) row.findViewById(R.id.btnDelete);

	Magazine magazine = getItem(position);
	name.setText(magazine.getTitle());
	String url = magazine.getThumbImagePath();
	    // The URL is kept as a string tag; a null URL becomes the text "null".
	    imgIcon.setTag("" + url);
	    // Both target dimensions are half the screen width, so a 1080-pixel-wide screen asks for
	    // 540 x 540.
	    downloader.DisplayImage(url, activity, imgIcon,
		    Display.getWidthPixels(activity) / 2,
		    Display.getWidthPixels(activity) / 2);
	
	// The position is stored as text on the button and parsed back on click, so the listener knows
	// which row it belongs to.
	btnDelete.setTag(position+"");
	btnDelete.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		
		final int pos = Integer.parseInt(v.getTag().toString());
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		
		alertDialogBuilder.setTitle("Hysteria Magazine");
		 
		// set dialog message
 
 		alertDialogBuilder.setMessage("Are you sure? Do you really want to delete "+list.get(pos).getTitle()+"?");
		alertDialogBuilder.setCancelable(false);
		
		
		alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
 					
					
					try {
					      
						DownloadedMagazineDataSource dataSource=new DownloadedMagazineDataSource(context);
						dataSource.open();
					 
						
								dataSource.deletePurchasedRecord(list.get(pos).getOwnerToken(),
										list.get(pos).getId());
								
								
								dataSource.close();
							
							
						// The record is deleted before the in-memory removal, so an exception from
						// the database leaves the list unchanged.
						list.remove(pos);
			                clear();
							// setData clears the adapter and adds every remaining item back, which
							// shifts the positions of later rows down by one.
							setData(list);
							notifyDataSetChanged();
						
					    } catch (Exception e) {
						e.printStackTrace();
					    }
					
				}
			  });
			
			alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
	
					dialog.cancel();
				}
			  });
			// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
						 // show it
					alertDialog.show();
	
	    }

	});
	
	
 
	DownloadMagazineListener listener = new DownloadMagazineListener(getContext(), getItem(position));
	row.setOnClickListener(listener);
	 
	return row;
    }
}
