/*
 * Fragment listing videos in a RecyclerView, with a contextual action mode for selecting items,
 * viewing their properties and deleting them. With arguments the list comes from the "data"
 * parcelable list; otherwise it is queried from MediaStore's external videos. Either way a
 * parallel list of paths is built, and both lists go to ImageAdapter. Selection is tracked by
 * path: initActionMode starts the mode, multiSelect toggles items, and onDestroyActionMode clears
 * the selection and resets the adapter. The info action shows a total for several items or a
 * detail dialog for one, formatting sizes with getFileSize.
 */
package prirenor.nnb.mediadev.videoplayer.views.activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import prirenor.nnb.mediadev.videoplayer.R;
import prirenor.nnb.mediadev.videoplayer.utility.Functions;
import prirenor.nnb.mediadev.videoplayer.views.adapter.ImageAdapter;
import prirenor.nnb.mediadev.videoplayer.views.model.MediaObject;
import prirenor.nnb.mediadev.videoplayer.views.utils.MediaType;
import prirenor.nnb.mediadev.videoplayer.views.utils.Utils;

/**
 * Acts as its own ActionMode.Callback, so starting a mode with this routes menu creation, clicks
 * and teardown to the overrides below.
 */
public class ViewFiles extends Fragment implements ActionMode.Callback{
    Cursor mVideoCursor;

    ArrayList<MediaObject> mediaList;
    ImageAdapter adapter;
    private ActionMode actMode;
    /**
     * Changed only through setMultiSelect, and reset to false when the action mode ends.
     */
    private boolean isMultiSelect = false;

    /**
     * Holds paths rather than positions; toggling a path already present removes it, so two items
     * sharing a path select together.
     */
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Kept parallel to mediaList, so paths.get(i) equals mediaList.get(i).getPath() and indexOf on
     * a path gives its position in mediaList.
     */
    ArrayList paths;
    /**
     * Position of the last item toggled. The single-item info dialog sets it to the selected item.
     */
    private int adapterPos;
    private static final String GIGABYTES = "GB";
    private static final String MEGABYTES = "MB";
    private static final String KILOBYTES = "kB";
    private static final String BYTES = "Bytes";

    /**
     * Binary multiples: MEGA is 1,048,576 and GIGA 1,073,741,824 bytes.
     */
    private static final long KILO = 1024;
    private static final long MEGA = KILO * KILO;
    private static final long GIGA = MEGA * KILO;

    public ViewFiles() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Columns requested from MediaStore; the cursor passed to Utils.extractMediaList carries
        // only these.
        final String[] VIDEOS = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.DATE_ADDED,
                MediaStore.Video.VideoColumns.DATE_MODIFIED,
                MediaStore.Video.VideoColumns.LATITUDE,
                MediaStore.Video.VideoColumns.LONGITUDE,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.RESOLUTION
        };

        View v=inflater.inflate(R.layout.fragment_viewfiles, container, false);

        RelativeLayout relativeLayout=(RelativeLayout) v.findViewById(R.id.rootlayout);

        // Any stored theme other than the dark string, including the empty default, gets the light
        // background.
        if(Functions.getThemePreferance(getActivity()).equalsIgnoreCase(getResources().getString(R.string.dark))){
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.activityBackgroundDark));
        }else {
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.activityBackgroundLight));

        }


        final AdView mAdView = (AdView) v.findViewById(R.id.adbannerView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // The banner stays hidden after a failed load and is shown once an ad arrives.
        mAdView.setAdListener(new AdListener() {


            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                mAdView.setVisibility(View.GONE);

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);

            }
        });


        paths = new ArrayList();
        if(getArguments() != null)
        {
            mediaList  = getArguments().getParcelableArrayList("data");
            for(int x=0;x<mediaList.size();x++)
            {
                paths.add(mediaList.get(x).getPath());
            }
            RecyclerView rv = (RecyclerView)v.findViewById(R.id.rc);
            rv.setHasFixedSize(true);
            LinearLayoutManager lm = new LinearLayoutManager(getActivity());
            rv.setLayoutManager(lm);
            adapter = new ImageAdapter(getActivity(),mediaList,paths);
            rv.setAdapter(adapter);
        }
        else {
            // An exception before setAdapter leaves the list without an adapter; the view is
            // returned either way.
            try {
                // With no ASC or DESC given, the rows come oldest first by DATE_ADDED.
                mVideoCursor = getActivity().getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEOS, null, null, MediaStore.Video.VideoColumns.DATE_ADDED);

                mediaList = new ArrayList<MediaObject>();
                // An empty result skips extraction, leaving an empty list and an adapter over no
                // items.
                if (mVideoCursor.getCount() > 0) {

                    mediaList.addAll(Utils.extractMediaList(mVideoCursor,MediaType.VIDEO));
                }


            for (int x = 0; x < mediaList.size(); x++) {
                paths.add(mediaList.get(x).getPath());
            }
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.rc);
            rv.setHasFixedSize(true);
            LinearLayoutManager lm = new LinearLayoutManager(getActivity());
            rv.setLayoutManager(lm);
            adapter = new ImageAdapter(getActivity(), mediaList, paths);
            rv.setAdapter(adapter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return v;

    }


    public boolean getMultiSelect() {
        return isMultiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        isMultiSelect = multiSelect;
    }

    /**
     * Starts a fresh selection: the old list is replaced before toggling, and a new mode starts
     * only when none is active. Position x is then toggled in as the first item.
     */
    public void initActionMode(int x)
    {
        selectedIds=new ArrayList<>();
        if(actMode == null)
        {
            actMode =  getActivity().startActionMode(this);
        }
        multiSelect(x);
    }
    /**
     * Does nothing while mediaList is null or no mode is active. For example, with "/a" and "/b"
     * selected, toggling "/b" leaves ["/a"] and sets the title to "1". Removing the last item ends
     * the mode, which resets the selection through onDestroyActionMode.
     */
    public void multiSelect(int position) {
        adapterPos=position;
        if (mediaList != null) {

            if (actMode != null) {

                if (selectedIds.contains(mediaList.get(position).getPath()))
                    selectedIds.remove(mediaList.get(position).getPath());
                else
                    selectedIds.add(mediaList.get(position).getPath());

                if (selectedIds.size() > 0)
                    actMode.setTitle(String.valueOf(selectedIds.size())); //show selected item count on action mode.
                else {
                    actMode.setTitle(""); //remove item count from action mode.
                    actMode.finish();
                    
                }
                // The adapter gets the current list and the toggled position.
                adapter.setSelectedIds(selectedIds,position);
            }



        }
    }
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the action mode start with this menu.
        mode.getMenuInflater().inflate(R.menu.action_menu, menu);//Inflate the menu over action mode
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // Info returns true as handled; delete breaks out and reaches the final return false.
        switch (item.getItemId()) {
            case R.id.action_info:

                // With two or more items selected, shows only the count and total size. Otherwise
                // shows full details for the one selected item.
                if(selectedIds.size()>1){
                    // Each selected path is looked up in paths to find its mediaList index. For
                    // example, sizes 1,048,576 and 524,288 sum to 1,572,864, shown as "1.5 MB".
                    long s=0;
                    for (int y=0;y< selectedIds.size();y++){
                        int in=paths.indexOf(selectedIds.get(y));
                        s=s+mediaList.get(in).getSize();
                    }

                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle("Properties");
                    adb.setMessage("Contains \t"+ selectedIds.size()+"videos\nTotal Size \t"+getFileSize(s));
                    adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    adb.show();

                }else {
                    // Reads the one selected path's position, used by all the detail fields below.
                    adapterPos=paths.indexOf(selectedIds.get(0));
                    final Dialog d = new Dialog(getActivity());
                    d.setContentView(R.layout.filedata);
                    TextView Title=(TextView)d.findViewById(R.id.textView);
                    TextView Location=(TextView)d.findViewById(R.id.textView2);
                    TextView Date=(TextView)d.findViewById(R.id.textView4);
                    TextView Format=(TextView)d.findViewById(R.id.textView6);
                    TextView Resolution=(TextView)d.findViewById(R.id.textView_res);
                    TextView Size=(TextView)d.findViewById(R.id.textView10);
                    Button save=(Button)d.findViewById(R.id.button);
                    ImageView ivThumbnail=(ImageView)d.findViewById(R.id.ivthumb);
                    LinearLayout linearLayout=(LinearLayout) d.findViewById(R.id.llroot);


                    // A dark theme gets light text on a dark background, and any other theme the
                    // reverse; the Size view is not recoloured in either branch.
                    if(Functions.getThemePreferance(getActivity()).equalsIgnoreCase(getActivity().getResources().getString(R.string.dark))){
                        Title.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundLight));
                        Location.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundLight));
                        Date.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundLight));
                        Format.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundLight));
                        Resolution.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundLight));
                        linearLayout.setBackgroundColor(getResources().getColor(R.color.activityBackgroundDark));

                    }else {
                        Title.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundDark));
                        Location.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundDark));
                        Date.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundDark));
                        Format.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundDark));
                        Resolution.setTextColor(getActivity().getResources().getColor(R.color.activityBackgroundDark));
                        linearLayout.setBackgroundColor(getResources().getColor(R.color.activityBackgroundLight));

                    }



                    // Builds the content URI from the item's MediaStore id, shows a placeholder
                    // while loading, and scales the thumbnail to 200 by 150.
                    Picasso.get()
                            .load(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaList.get(adapterPos).getId()))
                            .placeholder(R.drawable.videoplaceholder)
                            .resize(200, 150)
                            .into(ivThumbnail);

                    // Takes the text after the last slash, so "/x/clip.mp4" gives "clip.mp4". A
                    // path with no slash gives lastIndexOf -1, plus 1 is 0, so the whole path is
                    // shown.
                    Title.setText(mediaList.get(adapterPos).getPath().substring(mediaList.get(adapterPos).getPath().lastIndexOf("/")+1));
                    Location.setText(mediaList.get(adapterPos).getPath());
                    // Keeps the dot, so "/x/clip.mp4" gives ".mp4". A name with no dot gives "".
                    int dot=mediaList.get(adapterPos).getPath().lastIndexOf(".");
                    // Comparing with the last slash ignores dots in folder names: "/v.1/clip" has
                    // its dot before the slash and gives "".
                    Format.setText(dot>mediaList.get(adapterPos).getPath().lastIndexOf("/")?mediaList.get(adapterPos).getPath().substring(dot):"");

                    // Duration in milliseconds, shown in the view named Date.
                    long millis= mediaList.get(adapterPos).getDuration();

                    // Subtracts whole hours from the minutes and whole minutes from the seconds.
                    // For example, 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720
                    // = 5 seconds, so "01:02:05". Hours are not capped, so 100 or more print three
                    // digits.
                    Date.setText(String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));


                    Resolution.setText(mediaList.get(adapterPos).getResolution());

                    Size.setText(getFileSize(mediaList.get(adapterPos).getSize()));
                    // The button only closes the dialog.
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.cancel();
                        }
                    });

                    // A transparent window background leaves only the layout's own background
                    // visible.
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    d.show();
                }


                return true;

            case R.id.action_delete:

                    // Confirmation dialog; NO closes it without any action, and the mode stays
                    // open.
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setTitle("DELETE");
                    adb.setMessage("Do You Want to Delete the the Files");
                    adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls the adapter's updateadapter before the success dialog is
                            // shown.
                            adapter.updateadapter();


                            // Reuses the same builder, retitled and with new buttons, to show a
                            // second dialog.
                            adb.setTitle("SUCCESSFULL");
                            adb.setMessage("Successfully Deleted");


                            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ending the mode here clears the selection through
                                    // onDestroyActionMode.
                                    actMode.finish();


                                }
                            });
                            // Clears the NO button set earlier on this builder, so the second
                            // dialog offers only OK.
                            adb.setNegativeButton(null, null);

                            adb.show();
                        }
                    });
                    adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    adb.show();
                    break;

        }
        return false;
    }

    /**
     * Picks the unit as the floor of the log to base 1024. For example, 1,536 gives a ratio of
     * about 1.06, so group 1, and 1536 / 1024 = 1.5, giving "1.5 KB". Sizes of 1 to 1023 give
     * group 0 and unit "B"; zero or negative sizes give "0" with no unit.
     */
    public static String getFileSize(long size) {
        if (size <= 0)
            return "0";
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size) / Math.log10(KILO));
            // The pattern keeps at most one decimal and adds grouping separators; 1,500 bytes
            // gives 1.4648, rounded to "1.5 KB".
            return new DecimalFormat("#,##0.#").format(size / Math.pow(KILO, digitGroups)) + " " + units[digitGroups];
        }



    /**
     * Divides by MEGA, rounding away from zero to two decimals, and reports MB only above 1. For
     * example, 1,048,577 bytes gives 1.01 MB. Exactly 1,048,576 gives 1.0, which is not above 1,
     * so it falls to KB and reads "1024.0 KB"; 524,288 gives "512.0 KB".
     */
    public static String bytes2kb(long bytes) {
        BigDecimal filesize = new BigDecimal(bytes);
        BigDecimal megabyte = new BigDecimal(MEGA);

        float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
                .floatValue();

        if (returnValue > 1)
            return (returnValue + " MB");

        BigDecimal kilobyte = new BigDecimal(KILO);

        returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
                .floatValue();
        return (returnValue + " KB");
    }


    /**
     * Runs whenever the mode ends, whether by finish or by the user dismissing it. Nulling actMode
     * lets the next initActionMode start a new mode, and the adapter receives an empty selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actMode = null;
        isMultiSelect = false;
        selectedIds = new ArrayList<>();
        adapter.setSelectedIds(new ArrayList<>());
    }
}
