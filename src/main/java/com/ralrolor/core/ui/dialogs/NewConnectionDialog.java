/*
 * Shows a form for creating or editing a saved connection: host, port, name, image quality,
 * view-only mode and optional SSH settings. onCreate wires the listeners once. onStart refills the
 * fields each time the dialog is shown, using the static type from setType: NEW blanks the form,
 * and any other value loads the row for DataDelegate.currentConnectionID from
 * ConnectionsDBAdapter. Connect and Save set returnState and validate the input;
 * saveConnectionItem then builds a ConnectionItemSettings in fillConnectionSettings, writes it,
 * records the id, name, host and port in DataDelegate and dismisses. State is shared through
 * static DataDelegate fields (mode, premium and SSH demo flags) and through this class's static
 * type, currentVisibility and moreOptionsButtonPressed, which every instance sees.
 */
package com.ralrolor.core.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.core.LoginActivity;
import com.ralrolor.core.R;
import com.ralrolor.core.analytics.UniversalTracker;
import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.connection.ImageQuality;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.ui.spinners.CustomSpinner;
import com.ralrolor.core.ui.spinners.QualityListener;
import com.ralrolor.core.ui.spinners.SpinnerAdapter;
import com.ralrolor.core.ui.spinners.SpinnerItem;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.rfb.encoding.EncodingType;

public class NewConnectionDialog extends Dialog {
    /**
     * Values for setType: NEW blanks the form and inserts a new row; EDIT loads and updates the
     * row for DataDelegate.currentConnectionID.
     */
    public static final int NEW = 80;
    public static final int EDIT = 60;
    /**
     * Values reported by getReturnState: DO_NOTHING until Connect (CONNECT) or Save (SAVE) is
     * tapped during the current showing.
     */
    public static final int DO_NOTHING = 0;
    public static final int CONNECT = 2;
    public static final int SAVE = 3;

    private EditText hostEditText;
    private EditText nameEditText;
    private CheckBox viewOnlyCheckbox;
    private EditText portEditText;
    private Button connectButton;
    private Button saveButton;
    /**
     * Static, so setType on any instance changes it for all of them; onStart and
     * saveConnectionItem both branch on it.
     */
    private static int type;
    /**
     * Port written into the port field when the host has no colon suffix; it is copied from
     * DataDelegate.port in onStart and is 0 before that.
     */
    private int savedPort;
    /**
     * Kept as an Activity because onCreate and dismiss reach the activity's own root view, not the
     * dialog's.
     */
    private Activity context;
    private int returnState = DO_NOTHING;
    private CustomSpinner qualitySpinner;
    private SpinnerAdapter qualityAdapter;
    private QualityListener qualityListener;
    /**
     * Held so that dismiss can unregister it from the activity root's tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Static so the more-options state carries over between instances; cancel clears
     * moreOptionsButtonPressed, which makes onStart choose the visibility from DataDelegate.mode
     * again.
     */
    private static int currentVisibility;
    private static boolean moreOptionsButtonPressed;

    public NewConnectionDialog(Activity activity) {
        super(activity);
        // Must run before any content is set, which happens later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = activity;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_dialog);

        // view is in the activity layout and targetView is in the dialog layout; the listener
        // below measures how much of the screen the activity's visible frame has lost and shrinks
        // the dialog to fit.
        final View view = context.findViewById(R.id.root);
        final View targetView = findViewById(R.id.root_view);

        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean isKeyboardShown = false;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                Rect r1 = new Rect();

                view.getWindowVisibleDisplayFrame(r);
                targetView.getWindowVisibleDisplayFrame(r1);

                int screenHeight = view.getRootView().getHeight();
                // heightDiff is the part of the screen height not covered by the visible frame.
                // Example: a root height of 1920 and a visible frame 1000 tall give heightDiff
                // 920; a dialog measured at 1200 exceeds 1920 - 920 - 20 = 980, so its height is
                // capped at 980. Otherwise it goes back to wrap content.
                int heightDiff = screenHeight - (r.bottom - r.top);

                // A zero-height visible frame makes heightDiff equal to the screen height; the
                // layout is left unchanged in that case.
                if (heightDiff == screenHeight) return;

                isKeyboardShown = heightDiff > 100;
                if (isKeyboardShown && targetView.getMeasuredHeight() > screenHeight - heightDiff - 20) {
                    targetView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, screenHeight - heightDiff - 20));
                } else {
                    targetView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });


        // Two or more recorded successful SSH sessions (the count defaults to 0) set the shared
        // expired-demo flag, which the SSH radio handler and onStart read.
        SharedPreferences prefs = context.getSharedPreferences("PREFERENCES_STORAGE", Context.MODE_PRIVATE);
        int successSessions = prefs.getInt("ssh-success-sessions", 0);
        DataDelegate.expiredSSHDemo = successSessions > 1;


        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        hostEditText = (EditText) findViewById(R.id.host_edit_text);
        portEditText = (EditText) findViewById(R.id.port_edit_text);

        viewOnlyCheckbox = (CheckBox) findViewById(R.id.start_in_view_only);

        final Button moreOptionsButton = (Button) findViewById(R.id.more_options_button);

        moreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalTracker.logEvent("UX", "Open/Tap", "Edit Connection: More Options");
                View moreOptionsTable = findViewById(R.id.more_options_table);

                // Recorded statically so that onStart reopens with the user's last choice instead
                // of the mode-based default.
                moreOptionsButtonPressed = true;
                if (moreOptionsTable.getVisibility() == View.GONE) {
                    // The window is reset to wrap content before the table appears, so the dialog
                    // can grow.
                    getWindow().setLayout(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    currentVisibility = View.VISIBLE;
                } else {
                    currentVisibility = View.GONE;
                }

                moreOptionsTable.setVisibility(currentVisibility);

                updateOptionsButton(moreOptionsButton, currentVisibility != View.GONE);

                if (currentVisibility != View.GONE) { // scroll to down
                    final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view_with_options);
                    // Posted so the scroll happens after the newly visible table has been laid
                    // out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                } else {
                    // Collapsing clears focus, so a field inside the hidden table does not keep
                    // it.
                    if (getCurrentFocus() != null) {
                        getCurrentFocus().clearFocus();
                    }
                    hostEditText.focusSearch(View.FOCUS_UP);
                }
            }
        });

        final RadioButton plainConnectionRadio = (RadioButton) findViewById(R.id.plain_connection_radio);
        final RadioButton secureConnectionRadio = (RadioButton) findViewById(R.id.ssh_connection_radio);

        final EditText sshHost = (EditText) findViewById(R.id.ssh_host);
        final View sshOptions = findViewById(R.id.ssh_options);

        // The two radios keep each other opposite through setChecked; CompoundButton only notifies
        // listeners when the state actually changes, so the mutual calls stop after one round.
        plainConnectionRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                secureConnectionRadio.setChecked(!isChecked);
                if (isChecked) {
                    sshOptions.setVisibility(View.GONE);
                    // Undoes the localhost that turnOnSSH puts into an empty host field; any other
                    // host is kept.
                    if ("localhost".equals(hostEditText.getText().toString())) {
                        hostEditText.setText("");
                    }
                    if (getCurrentFocus() != null) {
                        getCurrentFocus().clearFocus();
                    }
                    hostEditText.focusSearch(View.FOCUS_UP);
                    targetView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });

        // Without premium or promo, SSH is gated by a click handler instead of a checked-change
        // listener, so the SSH options only open through turnOnSSH once the demo is accepted.
        if (!DataDelegate.premium && !DataDelegate.promoUser) {
            findViewById(R.id.pro_sticker).setVisibility(View.VISIBLE);
            secureConnectionRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataDelegate.canBuyHere = "Connections: PRO suggestion for SSH";
                    // Expired demo: uncheck and offer the premium dialog. Accepted demo: open SSH.
                    // Otherwise the trial dialog is shown, and SSH is turned on only if
                    // acceptedSSHDemo is set when that dialog is dismissed.
                    if (DataDelegate.expiredSSHDemo) {
                        secureConnectionRadio.setChecked(false);
                        BuyPremiumDialog buyDialog = new BuyPremiumDialog(getContext());
                        buyDialog.show();
                    } else if (DataDelegate.acceptedSSHDemo) {
                        secureConnectionRadio.setChecked(true);
                        targetView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        turnOnSSH(plainConnectionRadio, secureConnectionRadio, sshHost, sshOptions);
                    } else if (!DataDelegate.acceptedSSHDemo && !DataDelegate.expiredSSHDemo) {
                        secureConnectionRadio.setChecked(false);
                        TrySSHDialog showDialog = new TrySSHDialog(getContext());
                        showDialog.show();
                        showDialog.setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (DataDelegate.acceptedSSHDemo) {
                                    secureConnectionRadio.setChecked(true);
                                    turnOnSSH(plainConnectionRadio, secureConnectionRadio, sshHost, sshOptions);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            findViewById(R.id.pro_sticker).setVisibility(View.GONE);
            // Premium path: every change of the SSH radio runs turnOnSSH, which syncs the plain
            // radio and shows the SSH options when SSH is checked.
            secureConnectionRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    turnOnSSH(plainConnectionRadio, secureConnectionRadio, sshHost, sshOptions);
                    targetView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
            });
        }

        // The view-only choice is written to the global DataDelegate.mode at once, not on save;
        // fillConnectionSettings later copies that mode into the stored settings.
        viewOnlyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DataDelegate.mode = ViewerMode.VIEW_ONLY_MODE;
                } else {
                    DataDelegate.mode = ViewerMode.BASIC_MODE;
                }
            }
        });

        qualitySpinner = (CustomSpinner) findViewById(R.id.bit_per_pixel_spinner);
        // Only logs the press; returning false leaves the touch to the spinner, so it still opens.
        qualitySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("RemoteRipple. NewConnectionDialog", "Clicked on Quality Spinner");

                    UniversalTracker.logEvent("UX", "Open/Tap", "Edit Connection: More Options");
                }

                return false;
            }
        });
        // QualityListener tracks the selection; onStart sets its quality from stored or default
        // values, and fillConnectionSettings reads it when saving.
        qualityAdapter = new SpinnerAdapter(context, android.R.layout.simple_spinner_item, SpinnerItem.populatePictureQualityList(context.getResources()));
        qualitySpinner.setAdapter(qualityAdapter);
        qualityListener = new QualityListener();
        qualitySpinner.setOnItemSelectedListener(qualityListener);


        connectButton = (Button) findViewById(R.id.connect_button);
        saveButton = (Button) findViewById(R.id.save_button);

        // Keeps the port field in step with the host field, and keeps the Connect and Save buttons
        // enabled only while the host text is not empty.
        hostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateConnectAndSaveButtons(!"".equals(charSequence.toString()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String port;
                String host = hostEditText.getText().toString();

                // A '::' suffix is copied as the port unchanged: 'pc::5901' gives 5901. A single
                // colon is read as a display number padded to a 59xx port: 'pc:1' gives 5901,
                // 'pc:12' gives 5912, and 'pc:5900' stays 5900. With no colon, the port field gets
                // savedPort.
                if (host.contains("::")) {
                    port = host.substring(host.lastIndexOf("::") + 2);
                    portEditText.setText(port);
                } else if (host.contains(":")) {
                    port = host.substring(host.lastIndexOf(":") + 1);
                    if (port.length() == 1) {
                        port = "590" + port;
                    } else if (port.length() == 2) {
                        port = "59" + port;
                    }
                    portEditText.setText(port);
                } else {
                    portEditText.setText(savedPort + "");
                }
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UniversalTracker.logEvent("UX", "Open/Tap", "Edit Connection: Connect Button");

                // Clears the static message on LoginActivity before connecting; Save leaves it as
                // it is.
                LoginActivity.message = "";
                // returnState is set before validation, so it already reads CONNECT if the input
                // is rejected and the dialog stays open.
                returnState = CONNECT;
                validateAndSaveConnectionItem();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UniversalTracker.logEvent("UX", "Open/Tap", "Edit Connection: Save Button");

                returnState = SAVE;
                validateAndSaveConnectionItem();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each showing starts with DO_NOTHING, so a Connect or Save from an earlier showing is not
        // reported again.
        returnState = DO_NOTHING;

        // Any type other than NEW takes the edit branch, including 0 when setType was never
        // called.
        switch (type) {
            case NEW:
                ((TextView) findViewById(R.id.dialog_title)).setText(R.string.new_connection_title);
                qualityListener.setQuality(ImageQuality.AUTO_QUALITY);
                nameEditText.setText("");
                hostEditText.setText("");
                // The port field is cleared last because clearing the host runs the host watcher,
                // which writes savedPort into it.
                portEditText.setText("");
                (findViewById(R.id.ssh_options)).setVisibility(View.GONE);
                break;
            default:
                ((TextView) findViewById(R.id.dialog_title)).setText(R.string.edit_connection_title);
                // Loads the row for DataDelegate.currentConnectionID; if none is found, the fields
                // keep their previous text.
                ConnectionsDBAdapter connectionDBAdapter = new ConnectionsDBAdapter(getContext());
                connectionDBAdapter.open();
                ConnectionItemSettings connectionItemSettings = connectionDBAdapter.getConnectionItemSettings(DataDelegate.currentConnectionID);
                connectionDBAdapter.close();
                if (connectionItemSettings != null) {
                    nameEditText.setText(connectionItemSettings.getName());
                    hostEditText.setText(connectionItemSettings.getHost());
                    // The stored port is written after the host, overriding the port the host
                    // watcher derived from it.
                    portEditText.setText(connectionItemSettings.getPort() + "");
                    // With the SSH demo expired, a stored SSH connection is shown as plain. Only
                    // the loaded copy is changed, and the premium dialog is posted after a delay;
                    // a later save stores the plain choice that the radios then show.
                    if (DataDelegate.expiredSSHDemo && connectionItemSettings.isUseSsh()) {
                        connectionItemSettings.setUseSsh(false);

                        findViewById(R.id.pro_sticker).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Dialog dialog = new BuyPremiumDialog(getContext());
                                dialog.show();
                            }
                        }, 500);
                    }
                    ((RadioButton) findViewById(R.id.ssh_connection_radio)).setChecked(connectionItemSettings.isUseSsh());
                    ((RadioButton) findViewById(R.id.plain_connection_radio)).setChecked(!connectionItemSettings.isUseSsh());
                    findViewById(R.id.ssh_options).setVisibility(connectionItemSettings.isUseSsh() ? View.VISIBLE : View.GONE);
                    // SSH fields are filled only from stored values that are set (non-null text,
                    // non-zero port); otherwise their previous text stays.
                    if (connectionItemSettings.getSshHostName() != null) {
                        ((EditText) findViewById(R.id.ssh_host)).setText(connectionItemSettings.getSshHostName());
                    }
                    if (connectionItemSettings.getSshPortNumber() != 0) {
                        ((EditText) findViewById(R.id.ssh_port)).setText("" + connectionItemSettings.getSshPortNumber());
                    }
                    if (connectionItemSettings.getSshUserName() != null) {
                        ((EditText) findViewById(R.id.ssh_username)).setText(connectionItemSettings.getSshUserName());
                    }
                    if (connectionItemSettings.getSshPassword() != null) {
                        ((EditText) findViewById(R.id.ssh_password)).setText(connectionItemSettings.getSshPassword());
                    }

                    // The quality goes to the global DataDelegate and to the listener, then the
                    // spinner moves to the matching position: low 1, medium 2, high 3, ultra 4,
                    // and any other value 0, logged as auto quality.
                    DataDelegate.currentImageQuality = connectionItemSettings.getImageQuality();
                    qualityListener.setQuality(connectionItemSettings.getImageQuality());
                    switch (DataDelegate.currentImageQuality) {
                        case LOW_QUALITY:
                            qualitySpinner.setSelection(1);
                            UniversalTracker.logEvent("Settings", "Start To Use", "Low Quality");

                            break;
                        case MEDIUM_QUALITY:
                            qualitySpinner.setSelection(2);
                            UniversalTracker.logEvent("Settings", "Start To Use", "Medium Quality");

                            break;
                        case HIGH_QUALITY:
                            qualitySpinner.setSelection(3);
                            UniversalTracker.logEvent("Settings", "Start To Use", "High Quality");

                            break;
                        case ULTRA_QUALITY:
                            qualitySpinner.setSelection(4);
                            UniversalTracker.logEvent("Settings", "Start To Use", "Ultra Quality");

                            break;
                        default:
                            qualitySpinner.setSelection(0);
                            UniversalTracker.logEvent("Settings", "Start To Use", "Auto Quality");

                            break;
                    }
                }
                break;
        }

        // Setting the box fires its listener, which writes the same mode back.
        viewOnlyCheckbox.setChecked(DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE);
        // Read after the fields above were filled; later host edits without a colon fall back to
        // this port.
        savedPort = DataDelegate.port;
        hostEditText.setEnabled(true);

        // Until the user has toggled the options in this or an earlier dialog, the table opens
        // automatically in any mode other than BASIC_MODE and stays collapsed in BASIC_MODE.
        if (!moreOptionsButtonPressed) {
            if (DataDelegate.mode != ViewerMode.BASIC_MODE) { // auto load Options if not in full control mode
                findViewById(R.id.more_options_table).setVisibility(View.VISIBLE);
                updateOptionsButton((Button) findViewById(R.id.more_options_button), true);

                final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view_with_options);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                currentVisibility = View.VISIBLE;
            } else {
                findViewById(R.id.more_options_table).setVisibility(View.GONE);
                updateOptionsButton((Button) findViewById(R.id.more_options_button), false);
                currentVisibility = View.GONE;
            }
        } else {
            // Otherwise the visibility from the last toggle is restored.
            findViewById(R.id.more_options_table).setVisibility(currentVisibility);
            updateOptionsButton((Button) findViewById(R.id.more_options_button), currentVisibility == View.VISIBLE);


                final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view_with_options);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
        }
    }

    @Override
    public void cancel() {
        // Cancelling forgets the manual toggle, so the next dialog uses the mode-based default
        // again; Dialog.cancel also dismisses, which runs the cleanup in dismiss.
        moreOptionsButtonPressed = false;
        super.cancel();
    }

    public void setType(int type) {
        // Writes the static field, so it applies to every instance; it must be called before show
        // for onStart to pick it up.
        this.type = type;
    }

    /**
     * CONNECT or SAVE after a button tap in the current showing, DO_NOTHING otherwise.
     */
    public int getReturnState() {
        return returnState;
    }

    /**
     * Refreshes the quality list after an outside change; the remembered selection is restored
     * before redrawing only for premium or promo users. Does nothing before onCreate has built the
     * adapter.
     */
    public void notifySpinner() {
        if (qualityAdapter != null) {
            if (DataDelegate.premium || DataDelegate.promoUser) {
                qualityAdapter.setRememberedPosition();
            }
            qualityAdapter.notifyDataSetChanged();
        }
    }

    private void updateConnectAndSaveButtons(boolean hostHaveText) {
        connectButton.setEnabled(hostHaveText);
        saveButton.setEnabled(hostHaveText);
    }


    private void validateAndSaveConnectionItem() {
        // Port rule for both port fields: optional leading zeros, then one to five digits, with a
        // value of at most 65535. '05900' passes as 5900, while '65536' and '' fail and reset the
        // field to Connection.DEFAULT_PORT_NUMBER or DEFAULT_SSH_PORT.
        String portString = portEditText.getText().toString();
        String hostString = hostEditText.getText().toString();
        // The SSH port is checked even for plain connections because fillConnectionSettings parses
        // it either way; an empty SSH port field blocks saving.
        String sshPortString = ((EditText) findViewById(R.id.ssh_port)).getText().toString();


        // Checks run in order and stop at the first failure, which resets the offending field and
        // shows a toast while the dialog stays open; a host containing an apostrophe is cleared.
        if (hostString.contains("\'")) {
            hostEditText.setText("");
            Toast.makeText(getContext(), R.string.host_value_error, Toast.LENGTH_SHORT).show();

        } else if (!portString.matches("^0*\\d{1,5}$") || (portString.matches("^\\d+$") && Integer.parseInt(portString) > 65535)) {
            portEditText.setText("" + Connection.DEFAULT_PORT_NUMBER);
            Toast.makeText(getContext(), R.string.port_value_error, Toast.LENGTH_SHORT).show();
        } else if (!sshPortString.matches("^0*\\d{1,5}$") || (sshPortString.matches("^\\d+$") && Integer.parseInt(sshPortString) > 65535)) {
            ((EditText) findViewById(R.id.ssh_port)).setText("" + Connection.DEFAULT_SSH_PORT);
            Toast.makeText(getContext(), R.string.port_value_error, Toast.LENGTH_SHORT).show();
        } else {
            saveConnectionItem();
        }
    }

    private void saveConnectionItem() {
        // The existing row is looked up only so that fillConnectionSettings can carry its encoder
        // over.
        String currentID = DataDelegate.currentConnectionID;
        ConnectionsDBAdapter connectionDBAdapter = new ConnectionsDBAdapter(getContext());
        connectionDBAdapter.open();
        ConnectionItemSettings connectionItemSettings = connectionDBAdapter.getConnectionItemSettings(currentID);
        connectionDBAdapter.close();

        connectionItemSettings = fillConnectionSettings(connectionItemSettings);
        // The global name, host and port are updated before the type check, so they change even
        // for a type that is neither EDIT nor NEW, which neither saves nor dismisses.
        DataDelegate.name = connectionItemSettings.getName();
        DataDelegate.host = connectionItemSettings.getHost();
        DataDelegate.port = connectionItemSettings.getPort();

        switch (type) {
            case EDIT:
                connectionDBAdapter.open();
                // The adapter's return value becomes the current connection id, on both update and
                // insert.
                DataDelegate.currentConnectionID = connectionDBAdapter.updateConnection(currentID, connectionItemSettings);
                connectionDBAdapter.close();
                dismiss();
                break;
            case NEW:
                connectionDBAdapter.open();
                DataDelegate.currentConnectionID = connectionDBAdapter.saveConnection(connectionItemSettings);
                connectionDBAdapter.close();
                dismiss();
                break;
        }
    }

    private ConnectionItemSettings fillConnectionSettings(ConnectionItemSettings foundItem) {
        String host = hostEditText.getText().toString();
        // The ":display" or "::port" suffix has set the port field; the host is saved without it.
        if (host.contains(":")) {
            // Cutting happens at the first colon, so 'pc::5901' and 'pc:1' both store 'pc'.
            host = host.substring(0, host.indexOf(':'));
        }
        // Both ports parse because validateAndSaveConnectionItem accepted their text first; with
        // unchecked text, parseInt would throw NumberFormatException.
        int port = Integer.parseInt(portEditText.getText().toString());
        ImageQuality quality = qualityListener.getImageQuality();
        int mode = DataDelegate.mode;
        String name = nameEditText.getText().toString();
        boolean useSsh = ((RadioButton) findViewById(R.id.ssh_connection_radio)).isChecked();
        String userName = ((EditText) findViewById(R.id.ssh_username)).getText().toString();
        String sshHostName = ((EditText) findViewById(R.id.ssh_host)).getText().toString();
        int sshPortNumber = Integer.parseInt(((EditText) findViewById(R.id.ssh_port)).getText().toString());
        String password = ((EditText) findViewById(R.id.ssh_password)).getText().toString();
        ConnectionItemSettings connectionItemSettings = new ConnectionItemSettings(host, port, quality, mode, name, userName, sshHostName, sshPortNumber, password, useSsh);
        // An existing row keeps its encoder; a new one starts with TIGHT.
        if (foundItem != null) {
            connectionItemSettings.setEncoder(foundItem.getEncoder());
        } else {
            connectionItemSettings.setEncoder(EncodingType.TIGHT.getId());
        }

        return connectionItemSettings;
    }

    @Override
    public void dismiss() {
        // Hides the keyboard and removes the layout listener from the activity root, whose view
        // tree outlives the dialog; if left registered, it would keep resizing this dialog's view
        // on every activity layout.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(hostEditText.getWindowToken(), 0);
        context.findViewById(R.id.root).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.dismiss();
    }

    /**
     * Swaps the label and puts matching arrows on both sides: up arrows with the hide text when
     * the table is open, down arrows with the more text when it is closed.
     */
    private void updateOptionsButton(Button optionsButton, boolean turnOnMore) {
        if (turnOnMore) {
            optionsButton.setText(R.string.hide_options);
            optionsButton.setCompoundDrawablesWithIntrinsicBounds(
                    getContext().getResources().getDrawable(android.R.drawable.arrow_up_float),
                    null,
                    getContext().getResources().getDrawable(android.R.drawable.arrow_up_float),
                    null);
        } else {
            optionsButton.setText(R.string.more_options);
            optionsButton.setCompoundDrawablesWithIntrinsicBounds(
                    getContext().getResources().getDrawable(android.R.drawable.arrow_down_float),
                    null,
                    getContext().getResources().getDrawable(android.R.drawable.arrow_down_float),
                    null);
        }
    }

    /**
     * Mirrors the plain radio's listener: it forces plain opposite to SSH, and when SSH is on it
     * shows the SSH options and fills an empty host with localhost, which the plain listener
     * removes again.
     */
    private void turnOnSSH(RadioButton plainConnectionRadio, RadioButton secureConnectionRadio, final View sshHost, View sshOptions) {
        plainConnectionRadio.setChecked(!secureConnectionRadio.isChecked());
        if (secureConnectionRadio.isChecked()) {
            sshOptions.setVisibility(View.VISIBLE);
            if ("".equals(hostEditText.getText().toString())) {
                hostEditText.setText("localhost");
            }
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
            sshHost.focusSearch(View.FOCUS_UP);
        }
    }
}
