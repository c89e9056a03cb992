/*
 * Lists profiles by title in a RecyclerView, followed by a trailing "Create new" row that starts
 * the AddProfile activity. Tapping a profile row stores its position as the selected item and
 * redraws every row, so only that row gets the Selected text style. The position is then reported
 * to the OnDrawerItemClickedListener.
 */
package xyz.welsanor.allpaper.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import xyz.welsanor.allpaper.AddProfile;
import xyz.welsanor.allpaper.R;
import xyz.welsanor.allpaper.niggas.Profile;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {


    public class ProfileViewHolder extends ViewHolder {
        TextView textView;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.rowText);
        }
    }

    public class AddProfileViewHolder extends ViewHolder {
        TextView textView;

        public AddProfileViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.rowText);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v){
            super(v);

        }
    }

    private ArrayList<Profile> profiles;

    /**
     * -1 means nothing is selected, since no row position can equal it.
     */
    private int selectedItem = -1;

    private final int VIEW_PROFILE=0;
    private final int VIEW_ADD_PROFILE=1;

    private OnDrawerItemClickedListener onDrawerItemClickedListener;



    public void setOnDrawerItemClickedListener(OnDrawerItemClickedListener onDrawerItemClickedListener) {
        this.onDrawerItemClickedListener = onDrawerItemClickedListener;
    }


    public DrawerAdapter(ArrayList<Profile> profiles){
        this.profiles = profiles;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the "Create new" row; with no profiles it is position 0.
        return (position == getItemCount() - 1) ? VIEW_ADD_PROFILE : VIEW_PROFILE;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the "Create new" row.
        return profiles.size()+1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;

        switch (viewType) {
            case VIEW_PROFILE:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer, parent, false);

                holder = new ProfileViewHolder(v);
                break;
            case VIEW_ADD_PROFILE:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer_add_profile, parent, false);

                holder = new AddProfileViewHolder(v1);
                break;
        }
        return  holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        if(holder.getItemViewType()==VIEW_PROFILE) {

            ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;

            // Both branches set a style, so a recycled view never carries over the previous row's
            // selected look.
            if (getSelectedItem() == position) {

                profileViewHolder.textView.setTextAppearance(profileViewHolder.textView.getContext(), R.style.Selected);

            } else {
                profileViewHolder.textView.setTextAppearance(profileViewHolder.textView.getContext(), R.style.Not_Selected);
            }
            profileViewHolder.textView.setText(profiles.get(position).getTitle());

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The selection is stored and a redraw requested before the listener runs.
                        // The listener is called without a check, so it must be set beforehand.
                        setSelectedItem(position);
                        notifyDataSetChanged();

                        onDrawerItemClickedListener.onDrawerItemClicked(position);
                    }
                });
        }else if(holder.getItemViewType() == VIEW_ADD_PROFILE) {
            AddProfileViewHolder addProfileViewHolder = (AddProfileViewHolder) holder;
            addProfileViewHolder.textView.setText("Create new");
            addProfileViewHolder.textView.setTypeface(null, Typeface.BOLD);
            addProfileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts AddProfile from the row view's context; this adapter keeps no Context
                    // of its own.
                    Intent i = new Intent(view.getContext(), AddProfile.class);
                    view.getContext().startActivity(i);
                }
            });
        }
    }
    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Only stores the value; the caller must notify the adapter for the styling to update.
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public interface OnDrawerItemClickedListener {
        void onDrawerItemClicked(int position);
    }
}
