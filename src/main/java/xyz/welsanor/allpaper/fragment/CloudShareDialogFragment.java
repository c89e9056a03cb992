/*
 * Uploads the Profile given in the arguments to a new child of profiles in Firebase and shows the
 * generated key, which the user can tap to copy. onCreateView reads the argument, binds the views
 * and starts the write at once through generateKey. On success the completion listener hides the
 * progress bar, stores the key and reveals the key pane; on error it shows a toast and closes the
 * dialog. onClick copies the stored key to the clipboard. This is the key that
 * CloudImportDialogFragment reads back from profiles/<key>.
 */
package xyz.welsanor.allpaper.fragment;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import xyz.welsanor.allpaper.Constants;
import xyz.welsanor.allpaper.R;
import xyz.welsanor.allpaper.niggas.Profile;

public class CloudShareDialogFragment extends DialogFragment implements View.OnClickListener{

    private ProgressBar progressBar;
    private LinearLayout keyStuffs;
    private Profile profile;
    /**
     * Null until the write succeeds; onClick ignores taps while it is null.
     */
    private String key;
    private Firebase ref;
    /**
     * Captured in onCreateView and used for the toasts in the completion listener and in onClick.
     */
    private Context mContext;
    private TextView cloudKeyTextView;
    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        mContext = getContext();
        // The dialog must be created with arguments holding a Profile under "profile".
        profile = (Profile) getArguments().getSerializable("profile");
        View view = inflater.inflate(R.layout.fragment_dialog_cloud_share, container, false);
        getDialog().setTitle("Cloud Share");
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        cloudKeyTextView = (TextView) view.findViewById(R.id.cloud_key);
        keyStuffs = (LinearLayout) view.findViewById(R.id.key_stuffs);
        cloudKeyTextView.setOnClickListener(this);
        // The upload starts every time onCreateView runs, and each run writes a new child.
        generateKey();

        return view;
    }

    private void generateKey() {
        ref = new Firebase(Constants.getFirebaseUrl());
        Firebase profileRef = ref.child("profiles");
        // push() creates a child with a generated unique key; that key is the one the user shares.
        Firebase newProfileRef = profileRef.push();
        newProfileRef.setValue(profile, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                // A refused or failed write gives no key: the dialog closes and says why.
                if (firebaseError != null) {
                    Toast.makeText(mContext, "Cloud Share failed: " + firebaseError.getMessage(), Toast.LENGTH_LONG).show();
                    dismiss();
                    return;
                }
                Log.d("WallpaperActivity", firebase.getKey());
                progressBar.setVisibility(View.GONE);
                key = firebase.getKey();
                cloudKeyTextView.setText(key);
                keyStuffs.setVisibility(View.VISIBLE);
            }
        });
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cloud_key:
                if (key != null) {
                    // Below Honeycomb the text-only android.text.ClipboardManager is used; from
                    // Honeycomb on, the key is set as plain-text ClipData labelled "Key".
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(key);
                        Toast.makeText(mContext, "Copied to clipboard!", Toast.LENGTH_LONG).show();
                    } else {
                        // Fully qualified because the imported ClipboardManager is the older
                        // android.text class.
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)  mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Key", key);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Copied to clipboard!", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
        }
    }
}
