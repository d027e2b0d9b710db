/*
 * The user fills photoFile either from the camera, through cameraFile, or from the gallery, and
 * onActivityResult previews it. uploadButtonClick then sends the photo together with proofType as
 * one multipart request. On success the screen closes.
 */
package com.zalnorex.livepsychic.fragments;

import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.zalnorex.livepsychic.R;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uploads a photo of a proof of identity ("id_proof") or of address ("address_proof"), taken with
 * the camera or chosen from the gallery; the server marks the matching verification step done.
 */
public class PicVerificationFragment extends BaseFragment {

    public static final String TAG = "PicVerificationFragment";
    /**
     * Content type of the plain text fields in the multipart upload.
     */
    private static final MediaType TEXT_MIME = MediaType.parse("text/plain");
    /**
     * Request codes that tell the gallery result and the camera result apart in onActivityResult.
     */
    private static final int TAKE_IMAGE_FROM_GALLERY = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 1888;

    @BindView(R.id.infoTextView) protected TextView infoTextView;
    @BindView(R.id.proofImageView) protected ImageView proofImageView;

    /**
     * Only "id_proof" selects the identity texts. Any other value gets the address texts, but the
     * value itself is still sent as it was given.
     */
    private String proofType;
    /** The photo to upload; null until one was chosen or taken. */
    private File photoFile = null;
    /** The file the camera writes to; it becomes photoFile once the capture succeeds. */
    private File cameraFile = null;

    public static PicVerificationFragment newInstance(String proofType) {
        PicVerificationFragment fragment = new PicVerificationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("proof_type", proofType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            proofType = getArguments().getString("proof_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pic_verification, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoTextView.setText(isIdProof() ? R.string.id_proof_info : R.string.address_proof_info);
        // photoFile outlives the view, so a rebuilt view shows the picked photo again.
        if (photoFile != null) {
            Glide.with(this).load(photoFile).into(proofImageView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(isIdProof() ? R.string.id_proof : R.string.address_proof);
    }

    private boolean isIdProof() {
        return "id_proof".equals(proofType);
    }

    @OnClick(R.id.chooseButton)
    protected void chooseButtonClick() {
        chooseFromLibrary(TAKE_IMAGE_FROM_GALLERY, false);
    }

    @OnClick(R.id.takePhotoButton)
    protected void takePhotoButtonClick() {
        // cameraFile is set before the camera opens so onActivityResult knows where the image was
        // written. If the file cannot be created, the camera does not open and the screen stays as
        // it was.
        try {
            cameraFile = createImageFile();
            chooseFromCamera(cameraFile, REQUEST_IMAGE_CAPTURE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture leaves the earlier photo in place.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The camera image is read from the file handed to the camera, not from the returned
        // Intent.
        if (requestCode == REQUEST_IMAGE_CAPTURE && cameraFile != null) {
            photoFile = cameraFile;
        } else if (requestCode == TAKE_IMAGE_FROM_GALLERY && data != null && data.getData() != null) {
            // A gallery pick returns a Uri, which getRealPathFromURI turns into a file path for
            // upload.
            photoFile = new File(getRealPathFromURI(getActivity(), data.getData()));
        } else {
            return;
        }
        // Only reached when a new photo was set. Both branches that set nothing return before this
        // line.
        Glide.with(this).load(photoFile).into(proofImageView);
    }

    @OnClick(R.id.uploadButton)
    protected void uploadButtonClick() {
        if (photoFile == null) {
            showMessageOK(getString(R.string.choose_photo_first), null);
            return;
        }
        // The content type comes from the file's extension: "proof.png" gives "png" and then
        // "image/png". An unknown extension falls back to image/jpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(photoFile).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        RequestBody file = RequestBody.create(MediaType.parse(mimeType != null ? mimeType : "image/jpeg"), photoFile);
        progressDialog.show();
        // Every field is sent as a text part of one multipart request, and the photo goes under
        // the name "proof" with its own file name.
        mSubscriptionList.add(apiClient.uploadVerificationProof(
                RequestBody.create(TEXT_MIME, "YOUR_API_KEY"),
                RequestBody.create(TEXT_MIME, String.valueOf(10)),
                RequestBody.create(TEXT_MIME, userPreferences.restoreAccessToken()),
                RequestBody.create(TEXT_MIME, proofType),
                MultipartBody.Part.createFormData("proof", photoFile.getName(), file))
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        // Leaving the screen waits for the user to confirm the server's message.
                        showMessageOK(response.getMessage(), (dialog, which) -> {
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        });
                    } else {
                        handleErrorResponse(response);
                    }
                }, throwable -> {
                    progressDialog.dismiss();
                    handleErrorResponse(throwable);
                }));
    }
}
