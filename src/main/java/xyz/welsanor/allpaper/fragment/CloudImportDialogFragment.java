/*
 * Lets the user type a share key, reads the matching profile from Firebase once, and passes the
 * result on. A tap on the import button goes through onClick to importFromCloud, which swaps the
 * key pane for the loader and calls loadProfileFromCloud. When the node holds data, the profile is
 * saved as JSON through Utils.generateNoteOnSD, WallpaperActivity is started with it, and the
 * OnCloudProfileLoads listener receives it. When the node is empty or the read is cancelled, the
 * listener receives null instead. Each of these read outcomes ends by dismissing the dialog.
 */
package xyz.welsanor.allpaper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;

import xyz.welsanor.allpaper.Constants;
import xyz.welsanor.allpaper.R;
import xyz.welsanor.allpaper.WallpaperActivity;
import xyz.welsanor.allpaper.helper.Utils;
import xyz.welsanor.allpaper.niggas.Profile;

/**
 * Cloud Import Fragment Dialog
 */

public class CloudImportDialogFragment extends DialogFragment implements View.OnClickListener {
    private ProgressBar progressBar;
    private LinearLayout keyStuffs, loaderStuffs;
    private AppCompatButton importButton;
    private AppCompatEditText cloud_key;
    /**
     * Receives the loaded Profile, or null when the key matched nothing or the read failed. It
     * must be set through setOnCloudProfileLoads before a read can finish, because both callbacks
     * call it without checking.
     */
    private OnCloudProfileLoads onCloudProfileLoads;

    public void setOnCloudProfileLoads(OnCloudProfileLoads onCloudProfileLoads) {
        this.onCloudProfileLoads = onCloudProfileLoads;
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container,
                             final @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_cloud_import, container, false);
        getDialog().setTitle("Cloud Import");
        importButton = (AppCompatButton) view.findViewById(R.id.import_button);
        importButton.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // keyStuffs holds the key entry and loaderStuffs the progress view; importFromCloud hides
        // the first and shows the second once a read starts.
        keyStuffs = (LinearLayout) view.findViewById(R.id.key_stuffs);
        loaderStuffs = (LinearLayout) view.findViewById(R.id.loaderStuffs);

        cloud_key = (AppCompatEditText) view.findViewById(R.id.cloud_key);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.import_button:
                importFromCloud();
                break;
            default:
        }
    }

    private void importFromCloud() {
        String key = cloud_key.getText().toString();
        // Keys of five characters or fewer are ignored and show no message: "abcde" (length 5)
        // does nothing, while "abcdef" swaps the panes and starts the read.
        if (key.length() > 5) {
            loaderStuffs.setVisibility(View.VISIBLE);
            keyStuffs.setVisibility(View.GONE);
            loadProfileFromCloud(cloud_key.getText().toString());
        }
    }

    /**
     * Reads the node profiles/<key> once: the listener fires with the current data and is then
     * removed, so later changes to that node start nothing.
     */
    private void loadProfileFromCloud(String key) {
        final Firebase ref = new Firebase(Constants.getFirebaseUrl() + "profiles/" + key);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node gives a null value, and that is the only case reported as an
                // invalid key.
                if (snapshot.getValue() != null) {
                    System.out.println(snapshot.getValue());
                    // The snapshot is mapped onto Profile, turned back into JSON with Gson, and
                    // passed with the profile's title to Utils.generateNoteOnSD.
                    Profile cloudProfile = snapshot.getValue(Profile.class);
                    Gson gson = new Gson();
                    Utils.generateNoteOnSD(getContext(), cloudProfile.getTitle(), gson.toJson(cloudProfile));
                    Intent i = new Intent(getContext(), WallpaperActivity.class);
                    // Passing a Profile as an extra needs it to be Serializable or Parcelable;
                    // CloudShareDialogFragment reads the same type back with getSerializable.
                    i.putExtra("profile", cloudProfile);
                    getContext().startActivity(i);
                    onCloudProfileLoads.onCloudProfileLoads(cloudProfile);
                } else {
                    Toast.makeText(getContext(), "Invalid key", Toast.LENGTH_LONG).show();
                    onCloudProfileLoads.onCloudProfileLoads(null);
                }
                // In this callback the listener is called before the dismiss; in onCancelled the
                // dismiss comes first.
                getDialog().dismiss();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A failed read is only logged, so the user sees no toast, unlike the invalid-key
                // case.
                System.out.println("The read failed: " + firebaseError.getMessage());
                getDialog().dismiss();
                onCloudProfileLoads.onCloudProfileLoads(null);
            }
        });
    }

    /**
     * Callback through which the host learns the result of an import; a null argument means no
     * profile was loaded.
     */
    public interface OnCloudProfileLoads {
        void onCloudProfileLoads(Profile profile);
    }
}
