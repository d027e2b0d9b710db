/*
 * Lets the user compose a single text, audio or photo message and post it in one bulk request for
 * the advisor ids given at creation, using the character limit, recording limit, balance and cost
 * carried by a BulkMessageValidation. newInstance packs the ids and validation into the arguments,
 * onCreate unpacks them into fields, and onViewCreated fills the labels and builds the emoji and
 * image-picker popups. The send button, both picker callbacks, the crop dialog, the gallery dialog
 * and the recorder result all end in attemptSend, which posts a multipart request and leaves the
 * screen on success. photoFile is shared by the picker callbacks, onActivityResult and the crop
 * dialog, so it has to point at a readable image before attemptSendImage runs.
 */
package com.zalnorex.livepsychic.fragments.bulkmessage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.AudioRecorderActivity;
import com.zalnorex.livepsychic.activities.ClientPhotoGalleryActivity;
import com.zalnorex.livepsychic.api.model.ChatMessage;
import com.zalnorex.livepsychic.api.model.ClientProfile;
import com.zalnorex.livepsychic.api.model.bulkmessage.BulkMessageValidation;
import com.zalnorex.livepsychic.api.response.BaseResponse;
import com.zalnorex.livepsychic.fragments.BalanceFragment;
import com.zalnorex.livepsychic.fragments.BaseFragment;
import com.zalnorex.livepsychic.fragments.ChatFragment;
import com.zalnorex.livepsychic.imagepicker.ImagePickerPopup;
import com.zalnorex.livepsychic.util.Utils;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendBulkMessagesFragment extends BaseFragment {

    public static final String TAG = "SendBulkMessagesFragment";
    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;

    @BindView(R.id.recordImageView)
    protected ImageView recordImageView;

    @BindView(R.id.buyCreditButton)
    protected Button buyCreditButton;

    @BindView(R.id.messagesLayout)
    protected RelativeLayout messagesLayout;

    @BindView(R.id.overlayInputView)
    protected LinearLayout overlayInputView;

    @BindView(R.id.inputLayout)
    protected LinearLayout inputLayout;

    @BindView(R.id.messageEditText)
    protected EmojiEditText messageEditText;

    @BindView(R.id.sendButton)
    protected ImageView sendButton;

    @BindView(R.id.sendLinearLayout)
    protected LinearLayout sendLinearLayout;

    @BindView(R.id.attachmentButton)
    protected ImageView attachmentButton;

    @BindView(R.id.emojiButton)
    protected ImageView emojiButton;

    @BindView(R.id.clientBalanceLayout)
    protected LinearLayout clientBalanceLayout;

    @BindView(R.id.clientBalanceTextView)
    protected TextView clientBalanceTextView;

    @BindView(R.id.messageCostTextView)
    protected TextView messageCostTextView;

    @BindView(R.id.counterTextView)
    protected TextView counterTextView;

    @BindView(R.id.rootLayout)
    protected RelativeLayout rootLayout;

    /**
     * Content type for every plain form field that attemptSend wraps into a RequestBody.
     */
    protected static final MediaType TEXT_MIME = MediaType.parse("text/plain");

    /**
     * Request codes matched in onActivityResult; each result branch there checks the code together
     * with RESULT_OK.
     */
    protected static final int TAKE_IMAGE_FROM_GALLERY = 1;
    protected static final int REQUEST_IMAGE_CAPTURE = 1888;
    /**
     * Sent with both storage permission requests and checked in onRequestPermissionsResult before
     * the gallery opens.
     */
    protected static final int REQUEST_PERMISSION = 102;
    protected static final int REQUEST_AUDIO_RECORD = 1920;
    private static  final int MIC_PERMISSION_REQUEST_CODE = 23;

    EmojiPopup emojiPopup;
    ImagePickerPopup imagePickerPopup;

    private ClientProfile mClientProfile;
    private AlertDialog newCustomerAlert;

    /**
     * Argument keys shared by newInstance (writer) and onCreate (reader); they have to stay
     * identical in both.
     */
    private static final String ADVISOR_IDS = "ADVISOR_IDS";
    private static final String VALIDATION = "VALIDATION";
    public static final String REFRESH_MESSAGE_ACTION = "REFRESH_MESSAGE_ACTION";

    public List<ChatMessage> dataSource = new ArrayList<>();
    public String advisorIds;

    MaterialDialog optionDialog;
    Unregistrar mUnregistrar;
    /**
     * Fallback limit used only when the fragment has no arguments; otherwise onCreate replaces it
     * with the validation's value.
     */
    private int maxCharacters = 300;
    /**
     * Passed to the audio recorder as its duration limit; stays 0 if no arguments were supplied.
     */
    int maxRecordingDuration = 0;
    /**
     * Image picked, captured or cropped most recently; attemptSendImage does nothing while it is
     * null.
     */
    private File photoFile = null;
    private Menu callMenu = null;

    public BulkMessageValidation bulkMessageValidation;

    /**
     * The validation object is stored as a Serializable, so onCreate gets back an equal object
     * rather than this reference once the fragment has been recreated.
     */
    public static SendBulkMessagesFragment newInstance(String id, BulkMessageValidation bulkMessageValidation) {
        SendBulkMessagesFragment fragment = new SendBulkMessagesFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ADVISOR_IDS, id);
        bundle.putSerializable(VALIDATION, bulkMessageValidation);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a VM policy built with no checks enabled, which replaces any policy that was
        // already active for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Bundle bundle = getArguments();
        // Without arguments the fields keep their defaults: no advisor ids, no validation, 300
        // characters and a recording limit of 0.
        if (bundle != null) {
            advisorIds = bundle.getString(ADVISOR_IDS);
            bulkMessageValidation = (BulkMessageValidation) bundle.getSerializable(VALIDATION);
            maxCharacters = bulkMessageValidation.getMaxCharacters();
            maxRecordingDuration = bulkMessageValidation.getMaximumRecordingDuration();
        }
        // With the flag false, the framework does not call the options-menu callbacks below for
        // this fragment.
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_send_bulk_messages, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialView();
        setUpEmojiPopup();
    }

    private void initialView(){
        counterTextView.setVisibility(View.VISIBLE);
        messageCostTextView.setVisibility(View.VISIBLE);
        clientBalanceLayout.setVisibility(View.VISIBLE);
        // Balance is shown with three decimals and total cost with the regular currency format,
        // both read from the validation passed in at creation.
        clientBalanceTextView.setText(getString(R.string.chat_balance, Utils.formatCurrencyThreeDecimals(getActivity(),
                bulkMessageValidation.getBalance())));
        messageCostTextView.setText(String.format("Total Cost: %s. ", Utils.formatCurrency(getActivity(), bulkMessageValidation.getTotalCost())));
        // Before anything is typed the counter shows the full allowance, for example 300, rather
        // than a count of characters left.
        counterTextView.setText(getString(R.string.max_characters_allowed, String.valueOf(maxCharacters)));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.live_chat, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both call entries from the shared live_chat menu are hidden because a bulk message has
        // no single advisor to call; callMenu keeps the menu reference.
        MenuItem phoneCallMenu = menu.findItem(R.id.menuCall);
        phoneCallMenu.setVisible(false);
        MenuItem videoCallMenu = menu.findItem(R.id.menuVideoCall);
        videoCallMenu.setVisible(false);
        this.callMenu = menu;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returning false leaves item handling to the activity or other fragments.
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        showToolbarShadow();
        getActivity().setTitle(R.string.send_bulk_msg);

        // Posting to the main-thread handler defers focus and keyboard until the current frame has
        // been handled, so the edit text is attached and can take focus.
        new Handler().post(() -> {
            messageEditText.requestFocus();
            if (getPsychicActivity() != null) {
                getPsychicActivity().showKeyBoard();
            }
        });
    }

    @OnClick(R.id.buyCreditButton)
    public void buyCreditButtonClick() {
        getPsychicActivity().hideKeyBoard();
        BalanceFragment balanceFragment = BalanceFragment.newInstance(0);
        navigateToFragment(balanceFragment, true, BalanceFragment.TAG);
    }

    @OnTextChanged(R.id.messageEditText)
    public void messageEditTextChanged() {
        int count = (maxCharacters - messageEditText.getText().length());
        counterTextView.setText(String.format(Locale.getDefault(), "%d %s", count, getString(R.string.characters_left)));
        // An empty field greys out the send button and puts the counter back to the full-allowance
        // text in place of "300 characters left".
        if (!messageEditText.getText().toString().equals("")) {
            sendButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
        } else {
            sendButton.setColorFilter(getResources().getColor(R.color.grayButton));
            counterTextView.setText(getString(R.string.max_characters_allowed, String.valueOf(maxCharacters)));
        }
    }

    @OnClick(R.id.sendButton)
    public void sendButtonClick() {
        // Trimmed text is sent, so input made only of spaces becomes "" and attemptSend rejects it
        // as a text message.
        String message = messageEditText.getText().toString().trim();
        attemptSend(message, "text", null, null, null);
    }

    /**
     * Shows a crop dialog for photoFile and, on Send, uploads the cropped result with the typed
     * caption as an image message.
     */
    private void attemptSendImage() {
        if (photoFile != null) {
            // autoDismiss(false) means the dialog stays open until a button handler calls dismiss
            // itself.
            CropImageView cropImageView = new MaterialDialog.Builder(getActivity())
                    .title(R.string.upload_attachment)
                    .positiveText(R.string.send)
                    .negativeText(R.string.cancel)
                    .customView(R.layout.view_upload_photo, true)
                    .autoDismiss(false)
                    .onPositive((dialog, which) -> {
                        TextInputEditText captionText = dialog.getCustomView().findViewById(R.id.captainTextView);
                        dialog.dismiss();
                        try {
                            // photoFile is pointed at a new file before writing; the crop view has
                            // already loaded the earlier image, so only the cropped bitmap is read
                            // from it.
                            photoFile = createImageFile();
                            CropImageView imageView = dialog.getCustomView().findViewById(R.id.cropImageView);
                            Bitmap croppedBitmap = imageView.getCroppedImage();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // The crop is re-encoded as JPEG at quality 90 and written out in full
                            // before the request body is built from the file.
                            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            byte[] bitmapdata = bos.toByteArray();
                            FileOutputStream fos = new FileOutputStream(photoFile);
                            fos.write(bitmapdata); //write the bytes in file
                            fos.flush();
                            fos.close();
                            // MIME type comes from the file extension, so a name ending in .jpg
                            // gives "image/jpeg" for the part's content type.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(photoFile).toString());
                            MediaType mediaType = MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                            RequestBody requestBody = RequestBody.create(mediaType, photoFile);
                            // The server receives the file under the form field name "attachment";
                            // the audio and picker paths use the same name.
                            MultipartBody.Part multiPartImage =
                                    MultipartBody.Part.createFormData("attachment",
                                            photoFile.getName(),
                                            requestBody);
                            attemptSend(captionText.getText().toString(), "image", multiPartImage, null, null);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Write failures are logged and shown in an alert, and nothing is
                            // sent.
                            showCloseAlert(null, e.getMessage());
                        }
                    })
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show()
                    .getCustomView()
                    .findViewById(R.id.cropImageView);

            // Loading starts after show() returns, because the crop view exists only once the
            // dialog's custom view has been inflated.
            cropImageView.setImageUriAsync(Uri.fromFile(photoFile));
        }
    }

    /**
     * Posts one bulk message. Uploaded images and audio pass a multipart part with null name and
     * id, while gallery photos pass name and id with no part.
     */
    private void attemptSend(String message, String messageType, MultipartBody.Part image, String imageName, String imageId) {
        // Java binds && tighter than ||, so a text message needs a non-empty body, while audio and
        // image messages pass whatever their body is, including an empty caption.
        if (!message.equals("") && messageType.equalsIgnoreCase("text") || messageType.equalsIgnoreCase("audio")
                || messageType.equalsIgnoreCase("image")) {

            String accessToken = userPreferences.restoreAccessToken();
            // Send is disabled and the progress dialog shown until the request ends, so a second
            // tap cannot start a duplicate request.
            sendButton.setEnabled(false);
            progressDialog.show();
            // Fields in order: key, the fixed value 10, the stored access token, advisor ids,
            // body, type, then the optional attachment part, image name and image id; null
            // arguments are passed as null.
            Observable<BaseResponse> sendMessageObservable = apiClient.sendBulkMessages(
                    RequestBody.create(TEXT_MIME, "YOUR_API_KEY"),
                    RequestBody.create(TEXT_MIME, String.valueOf(10)),
                    RequestBody.create(TEXT_MIME, accessToken),
                    RequestBody.create(TEXT_MIME, advisorIds),
                    RequestBody.create(TEXT_MIME, message),
                    RequestBody.create(TEXT_MIME, messageType),
                    image,
                    imageName != null ? RequestBody.create(TEXT_MIME, imageName) : null,
                    imageId != null ? RequestBody.create(TEXT_MIME, imageId) : null);
            // Network work runs on a new thread while results are delivered on the main thread,
            // where the dialogs and views can be touched; bindToLifecycle comes from the base
            // class.
            Subscription sendSubscription = sendMessageObservable.compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> {
                                progressDialog.dismiss();
                                sendButton.setEnabled(true);
                            }
                    )
                    .subscribe(response -> {
                        // A response that reports no success shows its error text and keeps the
                        // user on this screen, so they can edit and try again.
                        if (response.getSuccess()) {
                            // Shows the server message while the screen still has its
                            // context, then leaves the screen.
                            showMessageOK(response.getMessage(), null);
                            getPsychicActivity().onBackPressed();
                        } else {
                            showCloseAlert(null, response.getErrorMessage());
                        }
                    }, throwable -> {
                        sendButton.setEnabled(true);
                        progressDialog.dismiss();
                        handleErrorResponse(throwable);
                    });
            // Kept in mSubscriptionList together with the fragment's other subscriptions.
            mSubscriptionList.add(sendSubscription);
        }
    }

    /**
     * Shows a thumbnail of a photo already in the client gallery and sends only its name and id,
     * with the typed caption and no uploaded file.
     */
    private void attemptSendPhotoGallery(String thumbnailUrl, String imageName, String imageId) {
        ImageView photoView = new MaterialDialog.Builder(getActivity())
                .title(R.string.send_photo)
                .positiveText(R.string.send)
                .negativeText(R.string.cancel)
                .customView(R.layout.view_send_photo_gallery, true)
                .autoDismiss(false)
                .onPositive((dialog, which) -> {
                    TextInputEditText captionText = dialog.getCustomView().findViewById(R.id.captainTextView);
                    dialog.dismiss();
                    attemptSend(captionText.getText().toString(), "image", null, imageName, imageId);
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .show()
                .getCustomView()
                .findViewById(R.id.imageView);
        // The thumbnail is loaded once the dialog is showing, because the image view exists only
        // after the custom view has been inflated.
        Glide.with(getActivity())
                .load(thumbnailUrl)
                .into(photoView);
    }

    private void setUpEmojiPopup() {
        // The emoji button's icon switches to a keyboard while the emoji popup is open and back
        // when it closes.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootLayout)
                .setOnEmojiPopupShownListener(() -> emojiButton.setImageResource(R.drawable.ic_keyboard))
                .setOnEmojiPopupDismissListener(() -> emojiButton.setImageResource(R.drawable.emoji_compat_category_people))
                .build(messageEditText);

        imagePickerPopup = ImagePickerPopup
                .Builder.fromRootView(getChildFragmentManager(), rootLayout)
                .build(messageEditText);
        imagePickerPopup.setOnActionClickListener(new ImagePickerPopup.OnActionClickListener() {
            @Override
            public void onSend(Uri uri) {
                // onSend uploads the picked image as is with an empty caption; the empty body
                // passes attemptSend because the type is "image".
                if (uri != null && getActivity()!= null) {
                    getPsychicActivity().hideKeyBoard();
                    photoFile = new File(getRealPathFromURI(getActivity(), uri));
                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(photoFile).toString());
                    MediaType mediaType = MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                    RequestBody requestBody = RequestBody.create(mediaType, photoFile);
                    MultipartBody.Part multipartImage =
                            MultipartBody.Part.createFormData("attachment", photoFile.getName(), requestBody);
                    attemptSend("", "image", multipartImage, null, null);
                }
            }

            @Override
            public void onEdit(Uri uri) {
                if (uri != null) {
                    getPsychicActivity().hideKeyBoard();
                    photoFile = new File(getRealPathFromURI(getActivity(), uri));
                    attemptSendImage();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @OnClick(R.id.emojiButton)
    protected void emojiButtonClick(final View view) {
        // validateBeforeInput returns true unconditionally, so this branch always runs; the picker
        // is closed first so that only one popup covers the root layout.
        if (validateBeforeInput()) {
            imagePickerPopup.dismiss();
            emojiPopup.toggle();
        }
    }

    @OnClick(R.id.attachmentButton)
    protected void attachmentButtonClick(final View view) {
        // From API 33 gallery access needs READ_MEDIA_IMAGES, while older versions check
        // READ_EXTERNAL_STORAGE; both branches otherwise behave the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // If a rationale should be shown, the user is sent to the settings alert and no
                // new request is made; otherwise the request is made and the gallery opens from
                // onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_MEDIA_IMAGES)) {
                    Utils.showSettingsAlert(getActivity(), getString(R.string.storage_alert));
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_PERMISSION);
                }
            } else {
                showOptionDialog();
            }
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Utils.showSettingsAlert(getActivity(), getString(R.string.storage_alert));
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                }
            } else {
                showOptionDialog();
            }
        }
    }

    @OnClick(R.id.recordImageView)
    protected void recordImageViewClick(final View view) {
        if (validateBeforeInput()) {
            // The recorder gets maxRecordingDuration and returns its file through onActivityResult
            // under REQUEST_AUDIO_RECORD.
            Intent intent = AudioRecorderActivity.getInstance(getActivity(), maxRecordingDuration);
            startActivityForResult(intent, REQUEST_AUDIO_RECORD);
        }
    }

    private void showOptionDialog() {
        if (validateBeforeInput()) {
            getPsychicActivity().hideKeyBoard();
            // Opens the client photo gallery screen directly; the chosen photo comes back through
            // onActivityResult.
            Intent intent = ClientPhotoGalleryActivity.getInstance(getContext());
            // request code for picking a photo from the client gallery
            startActivityForResult(intent, ChatFragment.REQUEST_CLIENT_PHOTO_GALLERY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result branches are separate ifs rather than else-ifs, so each one checks its own
        // request code on its own.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                // A camera result carries no path here, so this relies on photoFile having been
                // set before the capture started.
                attemptSendImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This try also catches any exception from reading the Intent or resolving the path; such
        // errors are only logged and nothing is sent.
        try {
            if (requestCode == TAKE_IMAGE_FROM_GALLERY && resultCode == Activity.RESULT_OK
                    && data.getData() != null) {
                Uri uri = data.getData();
                photoFile = new File(getRealPathFromURI(getActivity(), uri));
                attemptSendImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (requestCode == REQUEST_AUDIO_RECORD && resultCode == Activity.RESULT_OK) {
            // The recorder returns a file path in the "recordUri" extra, and the upload gets its
            // MIME type from that file's extension.
            String uriString = data.getStringExtra("recordUri");
            File file = new File(uriString);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            MediaType mediaType = MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            RequestBody requestBody = RequestBody.create(mediaType, file);
            MultipartBody.Part multipartAudio =
                    MultipartBody.Part.createFormData("attachment",
                            file.getName(),
                            requestBody);
            // Audio is sent with the literal body "audio" alongside the file part.
            attemptSend("audio", "audio", multipartAudio, null, null);
        }

        // result of the client photo gallery
        if (requestCode == ChatFragment.REQUEST_CLIENT_PHOTO_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery returns its thumbnail URL, image name and image id as extras; they are
            // passed on to the confirmation dialog, which sends the name and id.
            String thumbnailUrl = data.getStringExtra("thumbnailUrl");
            String imageName = data.getStringExtra("imageName");
            String imageId = data.getStringExtra("imageId");
            attemptSendPhotoGallery(thumbnailUrl, imageName, imageId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, because each request above asks for a single permission.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showOptionDialog();
        }
    }

    /**
     * Gate used by the emoji, record and gallery actions; it returns true, so none of them is ever
     * blocked.
     */
    private boolean validateBeforeInput() {
        return true;
    }
}
