/*
 * Shows a list of wallpaper profiles as rows with a title, an author and a preview of the
 * profile's wallpapers, and lets the user open, rename or delete each one. The constructor
 * computes a device identity string once. Each bind compares that string with the profile's stored
 * uuid to decide two things: whether the author reads "You" and whether the edit menu item is
 * offered. Opening a row starts WallpaperActivity with the profile and its row position. Deleting
 * removes the profile's backing file and then its list entry, and editing rewrites the profile's
 * JSON under its existing file name.
 */
package xyz.welsanor.allpaper.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import xyz.welsanor.allpaper.R;
import xyz.welsanor.allpaper.WallpaperActivity;
import xyz.welsanor.allpaper.helper.DeviceUuidFactory;
import xyz.welsanor.allpaper.helper.EncryptUtils;
import xyz.welsanor.allpaper.helper.Utils;
import xyz.welsanor.allpaper.niggas.Profile;
import xyz.welsanor.allpaper.view.ProfilePreview;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.MyViewHolder> {

    /**
     * Backing list, held by reference, so removals made through getProfiles or removeAt change the
     * caller's list as well.
     */
    private List<Profile> profiles;
    private Context mContext;
    private String mUUID;

    public List<Profile> getProfiles() {
        return profiles;
    }

    /**
     * Swaps the backing list without sending any notification, so the rows only change once a
     * notify method runs.
     */
    public void setProfiles(List<Profile> nProfiles) {
        profiles = nProfiles;
    }

    public ProfileAdapter(Context c, List<Profile> p) {
        profiles = p;
        mContext = c;
        // Device identity for ownership checks: the device UUID's string form, base64-encoded by
        // EncryptUtils, computed once per adapter rather than on every bind.
        mUUID = EncryptUtils.base64encode(new DeviceUuidFactory(mContext).getDeviceUuid()
                .toString());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_profile, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Profile profile = profiles.get(position);
        holder.title.setText(profile.getTitle());

        // A profile with no uuid, or with a uuid different from mUUID, shows its stored author;
        // only an exact string match, where compareTo returns 0, shows "You".
        if (profile.getUuid() != null) {
            if (mUUID.compareTo(profile.getUuid()) != 0) {
                holder.author.setText(profile.getAuthor());
            } else {
                holder.author.setText("You");
            }
        } else {
            holder.author.setText(profile.getAuthor());
        }

        holder.profilePreview.setUpViews(profile.getWallpapers());

        // The profile and the bind-time position go into the intent as extras; putExtra takes the
        // Profile object only because its type is Parcelable or Serializable.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, WallpaperActivity.class);
                i.putExtra("profile", profile);
                i.putExtra("position", position);
                mContext.startActivity(i);
            }
        });

        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mContext, holder.more);
                popup.getMenuInflater().inflate(R.menu.popup_profile, popup.getMenu());

                //Only profiles created on this device can be edited
                if (profile.getUuid() != null) {
                    // Only the edit item is ever removed here, so delete stays in the menu for
                    // every profile, whether it has no uuid, a foreign uuid or a matching one.
                    if (mUUID.compareTo(profile.getUuid()) != 0) {
                        popup.getMenu().removeItem(R.id.edit);
                    }
                } else {
                    popup.getMenu().removeItem(R.id.edit);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.edit:
                                showDialog(profile);
                                break;
                            case R.id.delete:
                                // The row is removed only when the profile has a file and
                                // File.delete reports success; if deletion fails, the list and the
                                // screen stay unchanged.
                                File file = profile.getFile();
                                if (file != null && file.delete()) {
                                    removeAt(position);
                                }
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

    }

    /**
     * Shares a file through the system chooser with a wildcard MIME type, passing a file-scheme
     * Uri built from the file's path.
     */
    public void shareFile(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(file);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        mContext.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Removes the entry, animates its removal, then asks the rows from that index onward to rebind
     * so their click listeners pick up the shifted positions; for example, deleting index 2 of
     * five profiles leaves four and rebinds rows from index 2 on.
     */
    public void removeAt(int position) {
        getProfiles().remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getProfiles().size());
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    /**
     * Holds one row's views, looked up once when the row is inflated, so binding does no view
     * searches.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, author;
        public LinearLayout info;
        public ImageView more;
        public ProfilePreview profilePreview;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.profile_title);
            author = (TextView) view.findViewById(R.id.profile_author);
            info = (LinearLayout) view.findViewById(R.id.info_view);
            more = (ImageView) view.findViewById(R.id.more);
            profilePreview = (ProfilePreview) view.findViewById(R.id.profile_view);
        }
    }

    /**
     * Edit dialog prefilled with the current title and author. Save mutates the profile in place,
     * serializes the whole profile with Gson, writes it through Utils under the profile file's
     * name, and redraws every row. An empty title skips all of that, and the dialog closes with
     * the profile unchanged. Because the dialog is not cancelable, only its two buttons close it.
     */
    private void showDialog(final Profile profile) {
        LayoutInflater li = LayoutInflater.from(mContext);
        View promptsView = li.inflate(R.layout.dialog_edit_profile, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(promptsView);

        final EditText mTitle = (EditText) promptsView.findViewById(R.id.name);
        final EditText mAuthor = (EditText) promptsView.findViewById(R.id.author);

        mTitle.setText(profile.getTitle());
        mAuthor.setText(profile.getAuthor());

        alertDialogBuilder
                .setTitle("Edit Profile")
                .setCancelable(false)
                .setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!mTitle.getText().toString().isEmpty()) {

                                    profile.setTitle(mTitle.getText().toString());
                                    profile.setAuthor(mAuthor.getText().toString());

                                    Gson gson = new Gson();
                                    Utils.generateNoteOnSDNoExt(mContext, profile.getFile().getName(), gson.toJson(profile));
                                    notifyDataSetChanged();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
