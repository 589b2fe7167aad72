/*
 * Binds MediaObject rows for a RecyclerView and routes taps through the ViewFiles fragment in
 * R.id.container, which owns the multi-select state and pushes the selected paths back through
 * setSelectedIds. Outside multi-select, a tap opens FullscreenActivity with the tapped path and
 * the full path list. updateadapter deletes the selected files from storage and MediaStore and
 * removes them from both parallel lists at the same index.
 */
package prirenor.nnb.mediadev.videoplayer.views.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import prirenor.nnb.mediadev.videoplayer.R;
import prirenor.nnb.mediadev.videoplayer.player.FullscreenActivity;
import prirenor.nnb.mediadev.videoplayer.views.activity.ViewFiles;
import prirenor.nnb.mediadev.videoplayer.views.model.MediaObject;

/**
 * One row a video. A tap plays it with the whole list; a long press starts multi-select in the
 * ViewFiles fragment that holds the list.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    private Context context;
    private ArrayList<MediaObject> list;
    /**
     * The same list as ViewFiles' paths, kept parallel to list.
     */
    private ArrayList paths;
    /**
     * Paths of the selected rows, drawn highlighted.
     */
    private List<String> selectedIds = new ArrayList<>();

    public ImageAdapter(Context context, ArrayList<MediaObject> list, ArrayList paths) {
        this.context = context;
        this.list = list;
        this.paths = paths;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView name, size;

        ViewHolder(View v) {
            super(v);
            thumb = (ImageView) v.findViewById(R.id.thumb);
            name = (TextView) v.findViewById(R.id.name);
            size = (TextView) v.findViewById(R.id.size);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While ViewFiles is in multi-select, a tap toggles the row there instead of
                    // opening the player.
                    if (viewFiles().getMultiSelect()) {
                        viewFiles().multiSelect(getAdapterPosition());
                        return;
                    }
                    Intent intent = new Intent(context, FullscreenActivity.class);
                    intent.putExtra("path", list.get(getAdapterPosition()).getPath());
                    intent.putStringArrayListExtra("list", paths);
                    context.startActivity(intent);
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press so no click follows it, and the
                    // pressed row becomes the first selection.
                    viewFiles().setMultiSelect(true);
                    viewFiles().initActionMode(getAdapterPosition());
                    return true;
                }
            });
        }
    }

    private ViewFiles viewFiles() {
        // Looks the fragment up on every call, so context must be a FragmentActivity whose
        // R.id.container holds a ViewFiles.
        return (ViewFiles) ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaObject item = list.get(position);
        Picasso.get()
                .load(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.getId()))
                .placeholder(R.drawable.videoplaceholder)
                .resize(96, 72)
                .centerCrop()
                .into(holder.thumb);
        // The name is everything after the last slash, so /sdcard/my.clips/clip shows as clip.
        holder.name.setText(item.getPath().substring(item.getPath().lastIndexOf("/") + 1));
        holder.size.setText(ViewFiles.bytes2kb(item.getSize()));
        // Selection is matched by path, not by position.
        holder.itemView.setBackgroundResource(selectedIds.contains(item.getPath()) ? R.color.rowSelected : R.color.rowBackground);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setSelectedIds(List<String> selectedIds, int position) {
        this.selectedIds = selectedIds;
        // Redraws just the toggled row. The overload below redraws every row, for when the whole
        // selection changes.
        notifyItemChanged(position);
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    /**
     * Deletes each selected file and its MediaStore row, and drops it from both lists.
     */
    public void updateadapter() {
        for (String path : selectedIds) {
            new File(path).delete();
            // The MediaStore row is removed by its DATA column matching the path.
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{path});
            // Found by path in paths, and then the same index is removed from list, which keeps
            // the two aligned.
            int i = paths.indexOf(path);
            paths.remove(i);
            list.remove(i);
        }
        notifyDataSetChanged();
    }
}
