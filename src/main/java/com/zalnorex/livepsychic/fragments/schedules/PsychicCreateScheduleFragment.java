/*
 * Lets a user add a new status schedule, or edit or delete one passed in through the fragment
 * arguments. newInstance stores the schedule, and onCreate reads it back and creates two Calendars
 * for the chosen start and end times. onViewCreated fills the form when a schedule is present and
 * switches the title, button text and delete link between edit and add mode. onResume loads the
 * schedule options that feed the timezone and frequency menus. The submit button runs Saripaar
 * validation on the @NotEmpty fields and, if they pass, sends an update or a create request built
 * from the form, with a progress dialog shown while it runs.
 */
package com.zalnorex.livepsychic.fragments.schedules;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.schedules.StatusOptions;
import com.zalnorex.livepsychic.api.model.schedules.StatusSchedule;
import com.zalnorex.livepsychic.api.model.schedules.Timezone;
import com.zalnorex.livepsychic.api.response.BaseResponse;
import com.zalnorex.livepsychic.fragments.BaseFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PsychicCreateScheduleFragment extends BaseFragment {

    public static String TAG = "PsychicCreateServiceFragment";

    private Validator validator;

    /**
     * Saripaar reads this rule and its message when validate runs; a failure is shown on the
     * enclosing TextInputLayout if there is one, otherwise on the EditText itself.
     */
    @NotEmpty(message = "Details is required")
    @BindView(R.id.detailsTextView)
    protected EditText detailsTextView;

    @BindView(R.id.messageSwitchCompat)
    protected SwitchCompat messageSwitchCompat;

    @BindView(R.id.liveChatSwitchCompat)
    protected SwitchCompat liveChatSwitchCompat;

    @BindView(R.id.phoneSwitchCompat)
    protected SwitchCompat phoneSwitchCompat;

    @BindView(R.id.videoSwitchCompat)
    protected SwitchCompat videoSwitchCompat;

    @BindView(R.id.updateButton)
    protected Button updateButton;

    @BindView(R.id.onRadioButton)
    protected RadioButton onRadioButton;

    @BindView(R.id.offRadioButton)
    protected RadioButton offRadioButton;

    @BindView(R.id.deleteTextView)
    protected TextView deleteTextView;

    /**
     * Shows the timezone's display name, while the timezone field holds the id that is sent;
     * validation checks only this visible text.
     */
    @NotEmpty(message = "Timezone is required")
    @BindView(R.id.timezoneTextView)
    protected EditText timezoneTextView;

    @NotEmpty(message = "Frequency is required")
    @BindView(R.id.frequencyTextView)
    protected EditText frequencyTextView;

    @NotEmpty(message = "Start Time is required")
    @BindView(R.id.startTimeTextView)
    protected EditText startTimeTextView;

    @NotEmpty(message = "End Time is required")
    @BindView(R.id.endTimeTextView)
    protected EditText endTimeTextView;

    /**
     * onValidationFailed puts error messages on these layouts, finding each one as the EditText's
     * grandparent; onValidationSucceeded clears them.
     */
    @BindView(R.id.detailsLayout)
    protected TextInputLayout detailsLayout;

    @BindView(R.id.timezoneLayout)
    protected TextInputLayout timezoneLayout;

    @BindView(R.id.frequencyLayout)
    protected TextInputLayout frequencyLayout;

    @BindView(R.id.startTimeLayout)
    protected TextInputLayout startTimeLayout;

    @BindView(R.id.endTimeLayout)
    protected TextInputLayout endTimeLayout;

    /**
     * Only hour and minute are read from these, by the picker and the HH:mm formatters; the date
     * part is never shown or sent.
     */
    private Calendar startTime;
    private Calendar endTime;

    /**
     * Null until getOptions first succeeds; the timezone and frequency click handlers do nothing
     * while it is null.
     */
    private StatusOptions statusOptions;
    /**
     * Timezone id sent with create and update requests; for a new schedule it stays null until the
     * options default or a menu pick sets it.
     */
    private String timezone;
    /**
     * A non-null value puts the whole form in edit mode: it fills the fields, shows the delete
     * link, and makes submit send an update with this schedule's id instead of a create.
     */
    protected StatusSchedule mSchedule;
    private String currentTimezone = "";

    /**
     * Passes the schedule under the "schedule" argument key so onCreate can read it back; passing
     * null opens the form in add mode.
     */
    public static PsychicCreateScheduleFragment newInstance(StatusSchedule schedule) {
        PsychicCreateScheduleFragment fragment = new PsychicCreateScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("schedule", schedule);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.validator = new Validator(this);

        // Without arguments mSchedule stays null and the form opens in add mode.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.mSchedule = (StatusSchedule) bundle.getSerializable("schedule");
        }

        // Both start at the current time, so in add mode the time pickers open at the current hour
        // and minute.
        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psychic_create_schedule, container, false);
        // Binds the @BindView fields and @OnClick handlers to the inflated view; every view field
        // is null until this runs.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (this.mSchedule != null) {

            detailsTextView.setText(mSchedule.getDetails());
            frequencyTextView.setText(mSchedule.getFrequency());
            // Only the zone id is kept here; the visible name is filled in by getOptions once the
            // option list has arrived.
            timezone = mSchedule.getTimezone();

            // The model stores channels as 1 for on, so any other value leaves the switch off.
            messageSwitchCompat.setChecked(mSchedule.getMessage() == 1 ? true : false);
            liveChatSwitchCompat.setChecked(mSchedule.getLiveChat() == 1 ? true : false);
            phoneSwitchCompat.setChecked(mSchedule.getPhone() == 1 ? true : false);
            videoSwitchCompat.setChecked(mSchedule.getVideo() == 1 ? true : false);

            // A status of 1 checks On; any other value, 0 included, checks Off.
            if(this.mSchedule.getStatus() == 1) {
                onRadioButton.setChecked(true);
            } else {
                offRadioButton.setChecked(true);
            }

            getActivity().setTitle(getString(R.string.status_schedules));
            updateButton.setText(R.string.update);
            deleteTextView.setVisibility(View.VISIBLE);

            // Stored times are 24-hour text such as "14:30", which parses to hour 14 and minute
            // 30; the date the parser fills in is ignored.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            try {
                startTime.setTime(sdf.parse(mSchedule.getStartTime()));
                endTime.setTime(sdf.parse(mSchedule.getEndTime()));

                updateStartTimeTextView();
                updateEndTimeTextView();

            } catch (ParseException e) {
                // A parse failure in either value skips both text view updates, so the time fields
                // stay empty and validation asks for them on submit.
                e.printStackTrace();
            }

        } else {

            getActivity().setTitle(getString(R.string.status_schedules));
            updateButton.setText(R.string.add);
            deleteTextView.setVisibility(View.GONE);

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        showToolbarShadow();
        // Runs on every resume, so the option lists and the timezone name are fetched again
        // whenever the screen returns to the foreground.
        getOptions();
    }

    @OnClick(R.id.updateButton)
    protected void updateButtonClick(View view) {

        // validate at the end of this method calls exactly one of the two callbacks below.
        this.validator.setValidationListener(new Validator.ValidationListener() {
            @Override
            public void onValidationSucceeded() {

                // Clears errors left over from an earlier failed attempt.
                timezoneLayout.setErrorEnabled(false);
                detailsLayout.setErrorEnabled(false);
                frequencyLayout.setErrorEnabled(false);
                startTimeLayout.setErrorEnabled(false);
                endTimeLayout.setErrorEnabled(false);

                // -1 marks that no status was chosen. For example, in add mode with neither radio
                // button checked, no request is sent and an alert asks for the status.
                int status = -1;
                if (onRadioButton.isChecked()) status = 1;
                else if (offRadioButton.isChecked()) status = 0;

                if (status == -1) {
                    showCloseAlert(null, "Status is required");
                    return;
                }

                // Both requests send the same form values, with switches as 1 or 0 and times as
                // the HH:mm text shown; only the update also passes the schedule's id.
                Observable<BaseResponse> observable;
                if (mSchedule != null) {
                    observable = apiClient.updateStatusSchedule("YOUR_API_KEY",
                            10,
                            userPreferences.restoreAccessToken(),
                            mSchedule.getId(),
                            timezone,
                            detailsTextView.getText().toString(),
                            startTimeTextView.getText().toString(),
                            endTimeTextView.getText().toString(),
                            messageSwitchCompat.isChecked() ? 1 : 0,
                            liveChatSwitchCompat.isChecked() ? 1 : 0,
                            phoneSwitchCompat.isChecked() ? 1 : 0,
                            videoSwitchCompat.isChecked() ? 1 : 0,
                            status,
                            frequencyTextView.getText().toString());
                } else {
                    observable = apiClient.createStatusSchedule("YOUR_API_KEY",
                            10,
                            userPreferences.restoreAccessToken(),
                            timezone,
                            detailsTextView.getText().toString(),
                            startTimeTextView.getText().toString(),
                            endTimeTextView.getText().toString(),
                            messageSwitchCompat.isChecked() ? 1 : 0,
                            liveChatSwitchCompat.isChecked() ? 1 : 0,
                            phoneSwitchCompat.isChecked() ? 1 : 0,
                            videoSwitchCompat.isChecked() ? 1 : 0,
                            status,
                            frequencyTextView.getText().toString());
                }

                // Dismissed in doOnCompleted when the request finishes, or in the error handler
                // when it fails.
                progressDialog.show();

                // The request runs on a new thread and its result arrives on the main thread,
                // where views can be changed; the subscription is kept in mSubscriptionList.
                mSubscriptionList.add(observable.compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnCompleted(() -> {
                            progressDialog.dismiss();
                        })
                        .subscribe(response -> {
                            // A false success flag still ends the stream normally; the server's
                            // error text is shown and the form stays open so the user can correct
                            // it.
                            if (response.getSuccess()) {
                                // Shows the server's message while the form still has its
                                // context, then leaves the form.
                                showMessageOK(response.getMessage(), null);
                                getPsychicActivity().onBackPressed();
                            } else {
                                showMessageOK(response.getErrorMessage(), null);
                            }
                        }, throwable -> {
                            progressDialog.dismiss();
                            handleErrorResponse(throwable);
                        }));

            }

            @Override
            public void onValidationFailed(List<ValidationError> errors) {
                // Each failing field gets the combined message of all the rules it broke.
                for (ValidationError error : errors) {
                    View view = error.getView();
                    String message = error.getCollatedErrorMessage(getActivity());

                    // Display error messages ;)
                    if (view instanceof EditText) {
                        // A TextInputLayout wraps its EditText in an inner frame, so the layout is
                        // the grandparent; EditTexts outside such a layout show the error on
                        // themselves.
                        if (view.getParent().getParent() instanceof TextInputLayout) {
                            TextInputLayout layout = (TextInputLayout) view.getParent().getParent();
                            layout.setError(message);
                            layout.setErrorEnabled(true);
                        } else {
                            EditText editText = ((EditText) view);
                            editText.setError(message);
                        }
                    } else if (view instanceof RadioGroup) {

                    }
                }
            }
        });

        this.validator.validate();

    }

    /**
     * The only place statusOptions is set. After loading, it looks up the current timezone id in
     * the list and shows that entry's name; if no entry matches, the field keeps its current text.
     * Failures go to handleErrorResponse, and no progress dialog is used.
     */
    public void getOptions() {

        mSubscriptionList.add(apiClient.getScheduleOptions("YOUR_API_KEY",
                10,
                userPreferences.restoreAccessToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> {
                })
                .subscribe(response -> {
                    if (response.getSuccess()) {

                        StatusOptions statusOptionsResponse = response.getData();

                        // In edit mode the schedule's own timezone is kept. Only a new schedule
                        // with no timezone chosen yet takes the server's default.
                        if (mSchedule == null && timezone == null && !Strings.isNullOrEmpty(statusOptionsResponse.getTimezone())) {
                            this.timezone = statusOptionsResponse.getTimezone();
                        }

                        statusOptions = statusOptionsResponse;

                        // The loop does not stop at the first match, so if several entries share
                        // an id the last one's name is shown.
                        if (!Strings.isNullOrEmpty(timezone)) {
                            for (Timezone zone : statusOptions.getTimezoneList()) {
                                if (zone.getTimezone().equals(timezone)) timezoneTextView.setText(zone.getName());
                            }
                        }

                    }
                }, throwable -> {
                    handleErrorResponse(throwable);
                }));

    }

    /**
     * Only acts in edit mode. The delete request is sent from the listener passed to the yes/no
     * dialog, using the same threading and progress handling as a save.
     */
    @OnClick(R.id.deleteTextView)
    protected void deleteTextViewClick(View view) {

        if (mSchedule != null) {
            showDialogYesNo("Delete Schedule?",
                    "Do you want to delete schedule?",
                    (dialog, which) -> {

                        progressDialog.show();

                        Observable<BaseResponse> observable = apiClient.deleteStatusSchedule("YOUR_API_KEY",
                                10,
                                userPreferences.restoreAccessToken(),
                                mSchedule.getId());
                        mSubscriptionList.add(observable.compose(bindToLifecycle())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnCompleted(() -> {
                                    progressDialog.dismiss();
                                })
                                .subscribe(response -> {
                                    // A successful delete closes the form the same way a
                                    // successful save does.
                                    if (response.getSuccess()) {
                                        showMessageOK(response.getMessage(), null);
                                        getPsychicActivity().onBackPressed();
                                    } else {
                                        showMessageOK(response.getErrorMessage(), null);
                                    }
                                }, throwable -> {
                                    progressDialog.dismiss();
                                    handleErrorResponse(throwable);
                                }));

                    });
        }

    }

    @OnClick(R.id.timezoneTextView)
    protected void timezoneTextViewClick(View view) {
        // Ignores the tap until options have loaded with at least one timezone.
        if (statusOptions == null || statusOptions.getTimezoneList().size() <= 0) return;
        initTimezoneMenu(view);
    }

    /**
     * Menu items carry only zone names, so a click is mapped back to a zone by matching its name;
     * when names repeat, the first matching zone wins.
     */
    private void initTimezoneMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        for (Timezone timezone : statusOptions.getTimezoneList()) {
            popupMenu.getMenu().add(timezone.getName());
        }
        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
            String title = item.getTitle().toString();

            for (Timezone timezone : statusOptions.getTimezoneList()) {
                if (title.equals(timezone.getName())) {
                    // Sets both the id used in requests and the name that validation checks.
                    this.timezone = timezone.getTimezone();
                    timezoneTextView.setText(timezone.getName());
                    this.currentTimezone = timezone.getName();
                    break;
                }
            }

            return true;
        });
        popupMenu.show();
    }

    @OnClick(R.id.frequencyTextView)
    protected void frequencyTextViewClick(View view) {
        // Ignores the tap until options have loaded with at least one frequency.
        if (statusOptions == null || statusOptions.getFrequencyList().size() <= 0) return;
        initFrequencyMenu(view);
    }

    /**
     * The chosen frequency text is both shown and sent to the server as is.
     */
    private void initFrequencyMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        for (String frequency : statusOptions.getFrequencyList()) {
            popupMenu.getMenu().add(frequency);
        }
        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
            String title = item.getTitle().toString();
            frequencyTextView.setText(title);
            return true;
        });
        popupMenu.show();
    }

    @OnClick(R.id.startTimeTextView)
    protected void startTimeTextViewClick(View view) {
        showTimePickerDialog(true);
    }

    @OnClick(R.id.endTimeTextView)
    protected void endTimeTextViewClick(View view) {
        showTimePickerDialog(false);
    }

    /**
     * The dialog opens at the chosen calendar's hour and minute in 24-hour mode. onTimeSet writes
     * back only the hour and minute of that calendar, then refreshes its text view.
     */
    private void showTimePickerDialog(boolean isStart) {

        Calendar calendar = isStart ? startTime : endTime;

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int h, int m) {

                if (isStart) {

                    startTime.set(Calendar.HOUR_OF_DAY, h);
                    startTime.set(Calendar.MINUTE, m);

                    updateStartTimeTextView();

                } else {

                    endTime.set(Calendar.HOUR_OF_DAY, h);
                    endTime.set(Calendar.MINUTE, m);

                    updateEndTimeTextView();

                }
            }
        }, hour, minute, true);
        timePickerDialog.show();
    }

    /**
     * Formats as zero-padded 24-hour time, so 9:05 becomes "09:05", the same pattern onViewCreated
     * parses, which lets a loaded time be shown and saved again unchanged.
     */
    private void updateStartTimeTextView() {
        String timeStamp = new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(startTime.getTime());
        startTimeTextView.setText(timeStamp);
    }

    /**
     * Mirrors updateStartTimeTextView for the end time; for example, 21:30 chosen in the picker is
     * shown as "21:30".
     */
    private void updateEndTimeTextView() {
        String timeStamp = new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(endTime.getTime());
        endTimeTextView.setText(timeStamp);
    }

}
