/*
 * Shows the details of one magazine picked in the listing: it reads the magazine id from the
 * fragment arguments, fetches the record with MagazineDetailsAsync when the network is up, and
 * fills the header views, the price or open button and the image gallery. onCreate must run before
 * onCreateView and onActivityCreated, since the adapter, id and image loader it sets are used
 * there. The gallery adapter is attached in onActivityCreated before the fetch starts. The task
 * reports back through onMagazineDetails, which stores the Magazine, builds the download listener
 * and calls bindData. A successful login result later resumes the download through that listener.
 */
package com.torsanix.hysteriamagazine.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsanix.hysteriamagazine.entity.Magazine;
import com.torsanix.hysteriamagazine.utils.Display;
import com.torsanix.hysteriamagazine.utils.ImageLoader;
import com.torsanix.hysteriamagazine.utils.Utilities;
import com.selnoza.hysteriamagazine.R;

import java.io.File;

public class MagazineDetails_Fragment extends Fragment implements MagazineDetailsAsync.MagazineDetail {

    /**
     * Used as the log tag in onActivityResult.
     */
    public static String TAG = MagazineDetails_Fragment.class.getSimpleName();


    private Gallery gallery;
    private MagazineDetails_GalleryAdapter adapter;

    private TextView title, subtitle, description, fullDetails;
    private ImageView magazineIcon;
    private Button status;
    private ImageLoader downloader;
    private String magazineId;
    /**
     * Null until onMagazineDetails runs; bindData leaves the button without a click handler while
     * it is null.
     */
    private DownloadMagazineListener listener;
    private MagazineDetailsAsync detailsAsync;

    /**
     * Non-null once details have loaded; onActivityCreated then rebinds from it instead of
     * starting another fetch.
     */
    private Magazine magazine;

    /*
     * on magazine details called with result
     * if result is null then show an error message
     * set magazine object into global magazine object variable.
     * store the data in any variable for including in adapter.
     * and then bind the data into controls.
     */
    @Override
    public void onMagazineDetails(Magazine result) {
        if (result != null) {
            // The listener holds this result, so a tap on the status button acts on the magazine
            // just loaded.
            listener = new DownloadMagazineListener(getActivity(), result);
            magazine = result;

            // setData replaces the adapter's items; a null gallery list leaves the gallery empty.
            adapter.setData(result.getGalleryList());

            bindData();
        } else {
            Utilities.showAlertMessage(getActivity(), R.string.failtogetlist);
        }
    }

    /*
     * on create
     * initilise the variable
     * set magazine id which is selected in magazine listing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new MagazineDetails_GalleryAdapter(getActivity());

        // Requires the caller to set arguments; if getArguments returns null, this line throws.
        magazineId = getArguments().getString(Magazine.key_id);

        downloader = new ImageLoader(getActivity(), R.drawable.no_image_placeholder);
    }

    /*
     * on create views is to initilise the controls 
     * and bind with controls
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_magazinedeails, container, false);

        magazineIcon = (ImageView) view.findViewById(R.id.magazinedetails_icon);
        title = (TextView) view.findViewById(R.id.magazinedetails_title);
        subtitle = (TextView) view.findViewById(R.id.magazinedetails_subtitle);
        description = (TextView) view.findViewById(R.id.magazinedetails_description);
        fullDetails = (TextView) view.findViewById(R.id.magazinedetails_fulldetail);
        status = (Button) view.findViewById(R.id.magazinedetails_statusbtn);
        gallery = (Gallery) view.findViewById(R.id.magazinedetails_gallery);
        // The listener field is set by its initializer when the fragment is constructed, so it is
        // non-null here.
        gallery.setOnItemClickListener(onItemClickListener);

        return view;
    }

    /*
     * gallery on item click listener
     */

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Items exist only after setData, which onMagazineDetails calls after storing
            // magazine, so magazine is set when a thumbnail can be tapped.
            Bundle bundle = new Bundle();
            // The whole list and the tapped position go in a nested Bundle stored under the extra
            // "bundle".
            bundle.putSerializable(Magazine.key_image_gallery, magazine.getGalleryList());
            bundle.putInt("index", position);
            Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setTitle(R.string.title_detail);
        // Attached here because the gallery view only exists after onCreateView.
        gallery.setAdapter(adapter);

        // checking internet connection is available or not
        if (Utilities.isNetworkAvailable(getActivity())) {
            if (magazine == null) {
                detailsAsync = new MagazineDetailsAsync(getActivity(), this);
                detailsAsync.execute(magazineId);
            } else {
                bindData();
            }
        } else {
            // Offline, nothing is fetched and the views keep their layout defaults.
            Utilities.showAlertMessage(getActivity(), R.string.networkerror);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /*
     * the details that are still loading are not shown on a screen that is gone
     */
    @Override
    public void onDestroy() {
        // detailsAsync stays null when the device was offline or the details were already cached.
        if (detailsAsync != null) {
            detailsAsync.cancel(true);
        }
        super.onDestroy();
    }

    /*
     * bind magazine data to control
     * set magazine status based on price and whether it is already unzipped.
     * bind data by controls.
     */
    private void bindData() {
        if (listener != null) {
            status.setOnClickListener(listener);
        }

        // The price string must parse as a float: "0" or "0.00" shows Free, "2.99" shows "$ 2.99";
        // a non-numeric price throws here, outside the try below.
        if (Float.parseFloat(magazine.getPrice()) == 0) {
            status.setText("Free");
        } else {
            status.setText("$ " + magazine.getPrice());
        }
        try {
            // Runs after the price text, so an existing
            // external-storage/dirName/unzipped/<id>/index.html replaces Free or the price with
            // Open.
            String magPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Utilities.dirName + File.separator + Utilities.unzipped + File.separator + magazine.getId() + File.separator + "index.html";
            Log.e("magPath", ">" + magPath);
            File file = new File(magPath);
            if (file.exists()) {
                Log.e("exists", ">exists");
                status.setText("Open");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The tag is set to the same URL passed to DisplayImage; the "" + turns a null URL into
        // the text "null".
        magazineIcon.setTag("" + magazine.getThumbUrl());
        downloader.DisplayImage(magazine.getThumbUrl(), getActivity(), magazineIcon, Display.getWidthPixels(getActivity()), Display.getWidthPixels(getActivity()));
        title.setText(magazine.getTitle());
        subtitle.setText(magazine.getTagline());
        description.setText(magazine.getShort_description());

        // An empty or null long description leaves fullDetails untouched; otherwise the HTML
        // markup is rendered as styled text.
        if (!TextUtils.isEmpty(magazine.getLongdescr())) {
            fullDetails.setText(Html.fromHtml(magazine.getLongdescr()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult");

        // Only RESULT_OK for REQUEST_LOGIN starts the download; other request codes and cancelled
        // results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case DownloadMagazineListener.REQUEST_LOGIN:
                    listener.download();
                    break;

                default:
                    break;
            }
        }
    }
}
