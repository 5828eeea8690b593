/*
 * Supplies thumbnail views for the magazine details gallery, using the ArrayAdapter's own list of
 * ImageUrls as its data. setData replaces the items, and getView builds one row per call, loading
 * the thumbnail through ImageLoader or showing the placeholder when the thumb URL is empty.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.torsanix.hysteriamagazine.entity.ImageUrls;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.ImageLoader;
import com.selnoza.hysteriamagazine.R;

import java.util.List;

public class MagazineDetails_GalleryAdapter extends ArrayAdapter<ImageUrls> {
    private Context mContext;
    private Activity mActivity;
    private LayoutInflater inflater;
    private ImageLoader downloader;

    public MagazineDetails_GalleryAdapter(Context context) {
        super(context, android.R.layout.simple_gallery_item);
        mContext = context;
        // The context must be an Activity or this cast throws; getView passes it to the loader and
        // Display.
        mActivity = (Activity) context;
        inflater = LayoutInflater.from(context);
        downloader = new ImageLoader(context, R.drawable.no_image_placeholder);
    }

    public void setData(List<ImageUrls> data) {
        clear();
        if (data != null) {
            addAll(data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; every call inflates a new row.
        View row = inflater.inflate(R.layout.galleryimage, null);
        ImageView imgIcon = (ImageView) row.findViewById(R.id.galleryimageicon);
        ImageUrls imageUrls = getItem(position);

        // Null or empty thumb URLs get the placeholder drawable directly.
        if (!TextUtils.isEmpty(imageUrls.getThumb())) {
            imgIcon.setTag("" + imageUrls.getThumb());
            downloader.DisplayImage(imageUrls.getThumb(), mActivity, imgIcon, Display.getWidthPixels(mActivity), Display.getWidthPixels(mActivity));
        } else {
            imgIcon.setImageResource(R.drawable.no_image_placeholder);
        }

        return row;
    }
}
