/*
 * Shows and edits the user's profile. It fetches the profile with the stored access token, fills
 * the form fields from it, lets the user take, pick, crop or remove an avatar and choose a birth
 * date, and sends everything back as multipart text and image parts. The fetch runs when the view
 * is first created and on swipe-to-refresh, and handleUserProfile is the one place where server
 * data reaches the views. The steps share state: dateOfBirth holds the server-format date,
 * photoFile the image to upload and deleteAvatar the removal flag. The date picker, the avatar
 * dialog and onActivityResult set these before updateButtonClick reads them.
 */
package com.zalnorex.livepsychic.fragments;

import static android.app.Activity.RESULT_OK;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.UserProfile;
import com.zalnorex.livepsychic.view.FixedHoloDatePickerDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UserAccountFragment extends BaseFragment {
    public static final String TAG = "UserAccountFragment";
    /**
     * Part types for the update request: the avatar is sent as JPEG and every other field as plain
     * text.
     */
    private static final MediaType IMAGE_MIME = MediaType.parse("image/jpeg");
    private static final MediaType TEXT_MIME = MediaType.parse("text/plain");
    private static final int REQUEST_PERMISSION = 101;
    /**
     * Request codes that onActivityResult uses to tell the camera result from the gallery result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1888;
    private static final int TAKE_IMAGE_FROM_GALLERY = 1;
    private static final int CHOOSE_IMAGE_DIALOG = 6969;
    /**
     * The Saripaar validator checks only these two annotated fields: email must be a non-empty
     * valid address and the birth date must be non-empty.
     */
    @BindView(R.id.emailTextView) @Email @NotEmpty protected EditText emailTextView;
    @BindView(R.id.dateOfBirthTextView) @NotEmpty protected EditText dateOfBirthTextView;
    @BindView(R.id.nameTextView) protected EditText nameTextView;
    @BindView(R.id.displayNameTextView) protected EditText displayNameTextView;
    @BindView(R.id.passwordTextView) protected EditText passwordTextView;
    @BindView(R.id.dateOfBirthLayout) protected TextInputLayout dateOfBirthLayout;
    @BindView(R.id.maleRadioButton) protected RadioButton maleRadioButton;
    @BindView(R.id.femaleRadioButton) protected RadioButton femaleRadioButton;
    @BindView(R.id.userPhotoImageView) protected ImageView userPhotoImageView;
    @BindView(R.id.swipeRefreshLayout) protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.rootLayout) protected LinearLayout rootLayout;
    @BindView(R.id.emailLayout) protected TextInputLayout emailLayout;
    @BindView(R.id.nameLayout) protected TextInputLayout nameLayout;
    @BindView(R.id.showAvatarCheckBox) protected CheckBox showAvatarCheckBox;
    /**
     * Built once on first use and reused afterwards, so its link listeners are attached only once.
     */
    MaterialDialog optionDialog;
    /**
     * When null, no image part is sent. It points at the camera file, the gallery file or the
     * cropped file, whichever was set last.
     */
    private File photoFile = null;
    /**
     * Sent as a text part; "1" asks the server to remove the avatar.
     */
    private String deleteAvatar = "0";
    /**
     * These four fields and gender only mirror the form for saved state; the update request reads
     * the views directly.
     */
    private String displayName = "";
    private String realName = "";
    private String email = "";
    private String dateOfBirthSaved = "";
    private int gender = 0;
    private UserProfile userProfile = null;
    private Validator validator;
    /**
     * Server-format "dd/MM/yyyy" date sent by the update. It is set from the profile or the
     * picker, not from the displayed text.
     */
    private String dateOfBirth;

    public static UserAccountFragment newInstance() {
        return new UserAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validator = new Validator(this);
        // A VM policy built with no detections replaces any current one, so the file Uris passed
        // to the camera and the cropper do not trigger StrictMode's file-URI check.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_account, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getProfile();
            }
        });


        // A retained instance whose view is recreated already holds a profile and binds it without
        // a new request.
        if (userProfile == null) {
            rootLayout.setVisibility(View.GONE);
            nameLayout.setHint(getString(R.string.real_name));
            // Posting defers the first fetch to a later main-loop message, after view setup has
            // finished.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    getProfile();
                }
            });
        } else {
            handleUserProfile(userProfile);
        }
    }

    private void getProfile() {
        // The spinner is cleared by doOnCompleted on success and by the error handler on failure,
        // because onCompleted never runs after onError.
        swipeRefreshLayout.setRefreshing(true);
        String token = userPreferences.restoreAccessToken();

        apiClient.getProfile("API_KEY_PLACEHOLDER", apiClient.version, token)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> swipeRefreshLayout.setRefreshing(false))
                .subscribe(userProfileResponse -> {
                    // On an unsuccessful response nothing is bound and its error is shown. On first
                    // load rootLayout stays hidden until a refresh succeeds.
                    if (userProfileResponse.isSuccess()) {
                        userProfile = userProfileResponse.getData();
                        handleUserProfile(userProfile);
                    } else {
                        handleErrorResponse(userProfileResponse);
                    }
                }, e -> {
                    handleErrorResponse(e);
                    swipeRefreshLayout.setRefreshing(false);
                });
    }

    private void handleUserProfile(UserProfile userProfile) {
        Glide.with(this).load(userProfile.getAvatarImage()).into(userPhotoImageView);
        nameTextView.setText(userProfile.getName());
        displayNameTextView.setText(userProfile.getDisplayName());
        showAvatarCheckBox.setChecked(userProfile.isShowAvatarOnTestimonials());
        emailTextView.setText(userProfile.getEmail());
        // The email is shown read-only, but its text is still sent with every update.
        emailTextView.setEnabled(false);

        // Only "1" and "0" select a radio button; any other value leaves both as they were.
        if (userProfile.getGender() != null) {
            if (userProfile.getGender().equals("1")) {
                maleRadioButton.setChecked(true);
            } else if (userProfile.getGender().equals("0")) {
                femaleRadioButton.setChecked(true);
            }
        }

        // This keeps the raw server string even if parsing fails below, so an unparsable date is
        // still sent back unchanged.
        dateOfBirth = userProfile.getDateOfBirth();

        if (dateOfBirth != null && !dateOfBirth.equals("")) {
            Calendar myCalendar = Calendar.getInstance();
            SimpleDateFormat serverFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            // MMM follows the default locale; for example, "07/03/1990" is shown as "07-Mar-1990"
            // in an English locale.
            SimpleDateFormat showFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
            try {
                Date newDate = serverFormat.parse(dateOfBirth);
                myCalendar.setTime(newDate);
                dateOfBirthTextView.setText(showFormat.format(myCalendar.getTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rootLayout.setVisibility(View.VISIBLE);
    }

    private RequestBody getPhotoRequestBody() {
        // A null result becomes an absent avatar part, so the existing avatar is left as it is
        // unless deleteAvatar asks for removal.
        if (photoFile == null) {
            return null;
        }
        return RequestBody.create(IMAGE_MIME, photoFile);
    }

    public RequestBody getStringRequestBody(final String text) {
        // Null and empty strings both give null. An untouched password field therefore sends no
        // password part rather than an empty one.
        if (!TextUtils.isEmpty(text)) {
            return RequestBody.create(TEXT_MIME, text);
        }
        return null;
    }

    @OnClick(R.id.updateButton)
    protected void updateButtonClick(View button) {

        // The listener is set again on each click before validate() runs, so the results are
        // always handled by this fragment's current views.
        validator.setValidationListener(new Validator.ValidationListener() {
            @Override
            public void onValidationSucceeded() {

                // Clears errors left by an earlier failed attempt.
                emailLayout.setErrorEnabled(false);
                nameLayout.setErrorEnabled(false);
                dateOfBirthLayout.setErrorEnabled(false);
                // Stays null when neither button is checked, and the gender part is then omitted.
                String gender = null;
                if (maleRadioButton.isChecked()) {
                    gender = "1";
                } else if (femaleRadioButton.isChecked()) {
                    gender = "0";
                }

                // It is dismissed by doOnCompleted only on success. The error path calls
                // handleErrorResponse alone.
                progressDialog.show();

                apiClient.updateProfile(
                        getStringRequestBody("API_KEY_PLACEHOLDER"),
                        getStringRequestBody(String.valueOf(10)),
                        getStringRequestBody(userPreferences.restoreAccessToken()),
                        getStringRequestBody(nameTextView.getText().toString()),
                        getStringRequestBody(emailTextView.getText().toString()),
                        getStringRequestBody(passwordTextView.getText().toString()),
                        getStringRequestBody(dateOfBirth),
                        getStringRequestBody(gender),
                        getPhotoRequestBody(),
                        getStringRequestBody(userPreferences.restoreGCMToken()),
                        getStringRequestBody(getString(R.string.device_type)),
                        getStringRequestBody(deleteAvatar),
                        getStringRequestBody("19.4"),
                        getStringRequestBody(showAvatarCheckBox.isChecked() ? "1" : "0"),
                        getStringRequestBody(displayNameTextView.getText().toString()))

                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnCompleted(() -> progressDialog.dismiss())
                        .subscribe(response -> {
                            if (response.getSuccess()) {
                                showMessageOK(UserAccountFragment.this.getResources().getString(R.string.profile_update_successful), null);
                            } else {
                                UserAccountFragment.this.handleErrorResponse(response);
                            }
                        }, e -> handleErrorResponse(e));
            }

            @Override
            public void onValidationFailed(List<ValidationError> errors) {
                // Each error goes to the TextInputLayout that wraps the field when there is one,
                // and otherwise to the EditText itself.
                for (ValidationError error : errors) {
                    View view = error.getView();

                    String message = error.getCollatedErrorMessage(getActivity());

                    if (view instanceof EditText) {
                        // The material TextInputLayout puts the EditText inside an inner frame, so
                        // the layout is the field's grandparent, not its parent.
                        if (view.getParent().getParent() instanceof TextInputLayout) {
                            TextInputLayout parent = ((TextInputLayout) view.getParent().getParent());
                            parent.setError(message);
                            parent.setErrorEnabled(true);
                        } else {
                            EditText et = (EditText) view;
                            et.setError(message);
                        }
                    }
                }
            }
        });
        validator.validate();
    }

    @OnClick(R.id.dateOfBirthTextView)
    protected void dateOfBirthTextViewClick() {
        showDatePicker();
    }

    @OnClick(R.id.cameraImageButton)
    protected void onCameraImageButtonClick() {
        showOptionDialog();
    }

    private void showOptionDialog() {
        // The builder's show() displays the dialog on first use; later calls only show it again.
        if (optionDialog == null) {
            optionDialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.profile_changes)
                    .customView(R.layout.view_add_avatar, true)
                    .negativeText(R.string.cancel)
                    .show();

            TextView takePhotoLink = optionDialog.getCustomView().findViewById(R.id.takePhotoLink);
            takePhotoLink.setOnClickListener(v -> {
                optionDialog.dismiss();
                try {
                    // photoFile is set before the camera starts so that onActivityResult knows
                    // where the picture was written.
                    photoFile = createImageFile();
                    chooseFromCamera(photoFile, REQUEST_IMAGE_CAPTURE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });

            TextView pickPhotoLink = optionDialog.getCustomView().findViewById(R.id.pickPhotoLink);
            pickPhotoLink.setOnClickListener(v -> {
                optionDialog.dismiss();
                chooseFromLibrary(TAKE_IMAGE_FROM_GALLERY, false);
            });

            TextView deletePhotoLink = optionDialog.getCustomView().findViewById(R.id.deletePhotoLink);
            // Only the preview changes here; the server removes the avatar when the next update
            // sends deleteAvatar as "1".
            deletePhotoLink.setOnClickListener(v -> {
                optionDialog.dismiss();
                Glide.with(UserAccountFragment.this)
                        .load(R.drawable.ic_user_placeholder)
                        .into(userPhotoImageView);
                // The picked photo is dropped with the flag; picking a new photo later sets the
                // flag back to "0".
                photoFile = null;
                deleteAvatar = "1";
            });
        } else {
            optionDialog.show();
        }
    }

    public void showDatePicker() {
        final Calendar myCalendar = Calendar.getInstance();
        final SimpleDateFormat serverFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        final SimpleDateFormat showFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());

        // The picker opens on the displayed date when it parses, and on today when the field is
        // empty or unparsable.
        if (dateOfBirthTextView != null && !dateOfBirthTextView.getText().toString().equals("")) {
            try {
                Date newDate = showFormat.parse(dateOfBirthTextView.getText().toString());
                myCalendar.setTime(newDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The Holo light dialog theme gives the spinner-style picker.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        DatePickerDialog dpDialog = new FixedHoloDatePickerDialog(ctw, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The choice is applied only while the picker view is still on screen.
                if (view.isShown()) {
                    Calendar chosenDate = Calendar.getInstance();
                    chosenDate.set(year, monthOfYear, dayOfMonth);
                    // Only accept users at least 18 calendar years old, leap days included
                    Calendar adultDate = Calendar.getInstance();
                    adultDate.add(Calendar.YEAR, -18);
                    // A date equal to the cutoff is accepted. Both calendars take the current time
                    // of day, and chosenDate was created first, so the same day compares as not
                    // after.
                    if (!chosenDate.after(adultDate)) {
                        myCalendar.set(year, monthOfYear, dayOfMonth);
                        dateOfBirth = serverFormat.format(myCalendar.getTime());
                        dateOfBirthTextView.setText(showFormat.format(myCalendar.getTime()));
                    } else {
                        // Clearing the text makes the @NotEmpty check fail on the next update, so
                        // a rejected date is never sent.
                        dateOfBirthTextView.setText("");
                        dateOfBirth = "";
                        showCloseAlert(null, getString(R.string.sd_age_check));
                    }
                }
            }
        }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
        dpDialog.setCanceledOnTouchOutside(false);
        dpDialog.show();
        // Hides the keyboard, which the tap on the date field may have raised.
        getPsychicActivity().hideKeyBoard();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The three checks below are independent. A camera or gallery result starts the cropper,
        // and its result comes back as CROP_IMAGE_ACTIVITY_REQUEST_CODE on a later call.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                // The uncropped photo is shown at once; a successful crop replaces both the
                // preview and photoFile.
                Glide.with(this).load(photoFile).into(userPhotoImageView);
                deleteAvatar = "0";
                // The cropper is started with this fragment so that its result is delivered back
                // here. The 1:1 ratio makes the avatar square.
                CropImage.activity(Uri.fromFile(photoFile))
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setAspectRatio(1, 1)
                        .start(getActivity(), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (requestCode == TAKE_IMAGE_FROM_GALLERY && resultCode == RESULT_OK && data.getData() != null) {
                Uri uri = data.getData();
                // photoFile needs a file path for upload, so the content Uri is turned into a
                // path, while the preview loads the Uri directly.
                photoFile = new File(getRealPathFromURI(getActivity(), uri));
                Glide.with(this).load(uri).into(userPhotoImageView);
                deleteAvatar = "0";
                CropImage.activity(Uri.fromFile(photoFile))
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setAspectRatio(1, 1)
                        .start(getActivity(), this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the crop is cancelled, photoFile keeps the uncropped image, which is then uploaded.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The cropper returns a file Uri, so its path names the cropped image, which
                // becomes the upload.
                photoFile = new File(resultUri.getPath());
                Glide.with(this).load(photoFile).into(userPhotoImageView);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                showMessageOK(result.getError().getMessage(), null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The form's current text is saved, so edits not yet sent survive recreation.
        displayName = displayNameTextView.getText().toString();
        realName = nameTextView.getText().toString();
        email = emailTextView.getText().toString();
        dateOfBirthSaved = dateOfBirthTextView.getText().toString();
        // Any state other than male checked is saved as 0.
        gender = maleRadioButton.isChecked() ? 1 : 0;
        if (outState != null) {
            outState.putString("displayName", displayName);
            outState.putString("realName", realName);
            outState.putString("email", email);
            outState.putString("dateOfBirthSaved", dateOfBirthSaved);
            outState.putInt("gender", gender);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onViewCreated. On recreation userProfile is null, so the posted fetch
        // overwrites these restored values when it succeeds.
        if (savedInstanceState != null) {
            displayName = savedInstanceState.getString("displayName");
            displayNameTextView.setText(displayName);
            realName = savedInstanceState.getString("realName");
            nameTextView.setText(realName);
            email = savedInstanceState.getString("email");
            emailTextView.setText(email);
            dateOfBirthSaved = savedInstanceState.getString("dateOfBirthSaved");
            dateOfBirthTextView.setText(dateOfBirthSaved);
            gender = savedInstanceState.getInt("gender");

            // 0 selects female, so a form where neither button was checked comes back with female
            // selected.
            if (gender == 1)
                maleRadioButton.setChecked(true);
            else
                femaleRadioButton.setChecked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar shadow and title are set on every resume, so they are correct again when
        // returning from other screens.
        showToolbarShadow();
        getActivity().setTitle(R.string.my_profile);
    }
}
