/*
 * Shows a bottom panel of recent device photos in a three-column grid, built through Builder from
 * the screen's fragment manager and root view. The photos list, which PhotoAdapter reads directly,
 * is refilled from the media store on each show and after each permission answer. The selected
 * field drives the tick on each cell and whether Send and Edit are enabled. Permission requests
 * and the gallery pick run through a PopupHostFragment; its callbacks bring the results back here,
 * and its stop dismisses the panel. Send, Edit and Cancel all dismiss the panel first and then
 * report to the listener.
 */
package com.zalnorex.livepsychic.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.imagepicker.widget.FitWidthImageView;
import com.zalnorex.livepsychic.view.BottomPopup;
import com.zalnorex.livepsychic.view.PopupHostFragment;

import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * A panel in the keyboard's place with the device's latest photos. One is picked with a tap (or
 * from the system gallery) and then sent as it is, edited first, or the pick is cancelled.
 */
public class ImagePickerPopup extends BottomPopup {

    /**
     * onSend and onEdit are only called with a non-null uri; onCancel is called whether or not a
     * photo was picked.
     */
    public interface OnActionClickListener {
        void onSend(Uri uri);

        void onEdit(Uri uri);

        void onCancel();
    }

    private static final int HEIGHT_DP = 300;
    private static final int COLUMNS = 3;
    /**
     * Caps how many media-store rows are read into the grid.
     */
    private static final int MAX_PHOTOS = 60;
    /**
     * The host callbacks compare against these codes, so the two must differ for the permission
     * and gallery results to be told apart.
     */
    private static final int REQUEST_PERMISSION = 7301;
    private static final int REQUEST_GALLERY = 7302;

    @BindView(R.id.imagesRecyclerView)
    RecyclerView imagesRecyclerView;
    @BindView(R.id.permissionLayout)
    LinearLayout permissionLayout;
    @BindView(R.id.emptyTextView)
    TextView emptyTextView;
    @BindView(R.id.editButton)
    Button editButton;
    @BindView(R.id.sendButton)
    Button sendButton;

    private final PopupHostFragment host;
    /**
     * The grid's contents, newest first; the adapter reads this list directly, so every change is
     * followed by notifyDataSetChanged.
     */
    private final List<Uri> photos = new ArrayList<>();
    /**
     * The picked photo, or null; it is changed only through select, which keeps the buttons and
     * the grid in step with it.
     */
    private Uri selected;
    private OnActionClickListener onActionClickListener;

    private ImagePickerPopup(Builder builder, View content, EditText editText) {
        super(builder.rootView, editText, content, HEIGHT_DP);
        // Binding comes first because the next lines use imagesRecyclerView.
        ButterKnife.bind(this, content);
        imagesRecyclerView.setLayoutManager(new GridLayoutManager(content.getContext(), COLUMNS));
        imagesRecyclerView.setAdapter(new PhotoAdapter());
        // The host fragment carries permission and gallery results back to this panel, and its
        // stop dismisses the panel.
        host = PopupHostFragment.attach(builder.fragmentManager, "ImagePickerPopup", new PopupHostFragment.Callbacks() {
            @Override
            public void onHostStop() {
                dismiss();
            }

            @Override
            public void onPermissionsResult(int requestCode, @NonNull int[] grantResults) {
                if (requestCode == REQUEST_PERMISSION) {
                    // Reloads whatever the answer; loadPhotos checks the permission itself, so
                    // after a denial the allow prompt stays visible.
                    loadPhotos();
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
                if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK
                        && data != null && data.getData() != null) {
                    Uri picked = data.getData();
                    // A gallery pick is put first unless it is already in the grid. show() then
                    // reopens the panel, which the host's stop may have dismissed while the
                    // gallery was open.
                    if (!photos.contains(picked)) {
                        photos.add(0, picked);
                    }
                    select(picked);
                    show();
                }
            }
        });
    }

    public void setOnActionClickListener(OnActionClickListener onActionClickListener) {
        this.onActionClickListener = onActionClickListener;
    }

    @Override
    protected void onShown() {
        // Reloads on every show, so photos added since the last show appear.
        loadPhotos();
    }

    @Override
    protected void onDismissed() {
        // Clearing the selection here means every show starts with Send and Edit disabled, unless
        // a gallery pick selects a photo before show.
        select(null);
    }

    private static String permission() {
        // From Android 13 (TIRAMISU) onwards, reading images needs READ_MEDIA_IMAGES; older
        // versions use READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /** The newest photos of the device's media store, once the app may read them. */
    private void loadPhotos() {
        Context context = rootView.getContext();
        boolean allowed = ContextCompat.checkSelfPermission(context, permission()) == PackageManager.PERMISSION_GRANTED;
        // Without permission, the allow prompt shows and photos keeps whatever it held before.
        permissionLayout.setVisibility(allowed ? View.GONE : View.VISIBLE);
        if (allowed) {
            List<Uri> found = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media._ID};
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                while (cursor != null && cursor.moveToNext() && found.size() < MAX_PHOTOS) {
                    found.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                }
            } catch (RuntimeException e) {
                // An unreadable media store leaves the list empty; the gallery button still works.
            }
            // A photo picked from the gallery stays on top of the list.
            for (Uri photo : photos) {
                // An earlier entry missing from the new query is kept only while it is the
                // selected photo, for example a gallery pick older than the newest 60.
                if (!found.contains(photo) && photo.equals(selected)) {
                    found.add(0, photo);
                }
            }
            photos.clear();
            photos.addAll(found);
        }
        // The empty text appears only when reading was allowed and found nothing; without
        // permission, the allow prompt shows instead.
        emptyTextView.setVisibility(allowed && photos.isEmpty() ? View.VISIBLE : View.GONE);
        imagesRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void select(Uri photo) {
        // The whole grid is redrawn, so the previous cell's tick disappears; passing null also
        // disables Send and Edit.
        selected = photo;
        editButton.setEnabled(photo != null);
        sendButton.setEnabled(photo != null);
        imagesRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @OnClick(R.id.allowButton)
    void allowButtonClick() {
        // The host must be attached to request permissions or start activities; otherwise the tap
        // does nothing.
        if (host.isAdded()) {
            host.requestPermissions(new String[]{permission()}, REQUEST_PERMISSION);
        }
    }

    @OnClick(R.id.galleryButton)
    void galleryButtonClick() {
        if (host.isAdded()) {
            // Picks from the images collection, narrowed to image types; the result comes back
            // through the host's onActivityResult above.
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pick.setType("image/*");
            host.startActivityForResult(pick, REQUEST_GALLERY);
        }
    }

    @OnClick(R.id.sendButton)
    void sendButtonClick() {
        // The uri is saved first, because dismiss leads to onDismissed, which clears selected.
        Uri photo = selected;
        dismiss();
        if (photo != null && onActionClickListener != null) {
            onActionClickListener.onSend(photo);
        }
    }

    @OnClick(R.id.editButton)
    void editButtonClick() {
        // Saved before dismiss for the same reason as in sendButtonClick.
        Uri photo = selected;
        dismiss();
        if (photo != null && onActionClickListener != null) {
            onActionClickListener.onEdit(photo);
        }
    }

    @OnClick(R.id.cancelButton)
    void cancelButtonClick() {
        dismiss();
        if (onActionClickListener != null) {
            onActionClickListener.onCancel();
        }
    }

    public static final class Builder {

        private final FragmentManager fragmentManager;
        private final View rootView;

        private Builder(FragmentManager fragmentManager, View rootView) {
            this.fragmentManager = fragmentManager;
            this.rootView = rootView;
        }

        /**
         * fragmentManager: the screen's (child) fragment manager, through which the panel asks
         * for the photos permission and opens the gallery; rootView: the screen's root, whose
         * bottom the panel covers.
         */
        public static Builder fromRootView(FragmentManager fragmentManager, View rootView) {
            return new Builder(fragmentManager, rootView);
        }

        public ImagePickerPopup build(EditText editText) {
            // Inflated with the root view's context and no parent; the constructor hands it to
            // BottomPopup as the panel's content.
            View content = LayoutInflater.from(rootView.getContext())
                    .inflate(R.layout.view_image_picker_popup, null, false);
            return new ImagePickerPopup(this, content, editText);
        }
    }

    class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        @NonNull
        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_image_picker, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            Uri photo = photos.get(position);
            // Glide loads asynchronously, and loading into a recycled holder's view replaces any
            // earlier load for that view.
            Glide.with(holder.itemView.getContext()).load(photo).into(holder.photoImageView);
            holder.selectedView.setVisibility(photo.equals(selected) ? View.VISIBLE : View.GONE);
            // Tapping the selected cell clears the selection; tapping any other cell moves the
            // selection there.
            holder.itemView.setOnClickListener(v -> select(photo.equals(selected) ? null : photo));
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.photoImageView)
        FitWidthImageView photoImageView;
        @BindView(R.id.selectedView)
        View selectedView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
