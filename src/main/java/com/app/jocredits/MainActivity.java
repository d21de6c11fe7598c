/*
 * Runs the main clock screen. On creation it reads the server base address from the
 * "SharedUserData" preferences, and it sends the user to signupActivity when none is stored.
 * Otherwise it builds the shared snackbars and views. Each time the screen resumes with a network,
 * Connection_auth posts the device serial; a non-numeric reply is read as the user's name data,
 * and then Connection_session asks whether the user is checked in, which sets the button icon and
 * message. Tapping the button runs Connection_clockin, whose reply flips the icon. All three tasks
 * share one progress dialog and the numeric reply codes from function.
 */
package com.app.jocredits;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.app.jocredits.function.*;

public class MainActivity extends AppCompatActivity {

    /**
     * Exact plain-text replies from the clock-in request meaning the user was just checked in or
     * out. Connection_clockin compares against these only after the reply fails to parse as a
     * number and as a JSON object.
     */
    private static final String LOGIN = "CHECK IN";
    private static final String LOGOUT = "CHECK OUT";

    TextView lblUserInfo, lblMessage;
    ImageButton btnClockIn;
    ProgressDialog dialog_checkConn;
    Snackbar snackNoConn, snackTimeout, snackDeviceError;
    /**
     * The request paths from function are appended to URL_SERVER as they are. name and surname are
     * filled by getUserInfo and shown by Connection_session.
     */
    String name, surname, URL_SERVER = "";


    /**
     * Parses a JSON array of objects carrying "nome" and "cognome". Each element overwrites both
     * fields, so with several entries the last one wins, and an empty array leaves them unchanged.
     * A reply that is not an array, or lacks either key, puts the retrieval error in lblMessage
     * instead.
     */
    private void getUserInfo(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                name = obj.getString("nome");
                surname = obj.getString("cognome");
            }
        } catch (JSONException e) {
            lblMessage.setText(R.string.error_retrive_data);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked. TroubleTicketActivity sets 1550 after a successful
        // send, and that shows a four-second success snackbar here.
        if (RESULT_FOR_SENDTICKET_SUCCESS == resultCode) {
            new function().generateCustomSnackbar(
                    findViewById(R.id.activity_main),
                    getLayoutInflater(),
                    getString(R.string.sending_ticket_success),
                    4000,
                    Color.WHITE,
                    getResources().getColor(R.color.snackSuccess)).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // An empty stored address sends the user to signup, and this activity finishes without
        // setting up any views.
        SharedPreferences sharedpreferences = getSharedPreferences("SharedUserData", Context.MODE_PRIVATE);
        URL_SERVER = sharedpreferences.getString("hostURL", "");

        if (TextUtils.isEmpty(URL_SERVER)) {
            Intent intent = new Intent(getApplicationContext(), signupActivity.class);
            startActivity(intent);
            finish();
        } else {
            // The three error snackbars are built once here and reused by every task's
            // onPostExecute.
            snackNoConn = new function().generateCustomSnackbar(
                    findViewById(R.id.activity_main),
                    getLayoutInflater(),
                    getString(R.string.db_no_conn),
                    3000,
                    Color.WHITE,
                    getResources().getColor(R.color.snackError)
            );

            snackDeviceError = new function().generateCustomSnackbar(
                    findViewById(R.id.activity_main),
                    getLayoutInflater(),
                    getString(R.string.device_id_error),
                    4000,
                    Color.WHITE,
                    getResources().getColor(R.color.snackError)
            );

            snackTimeout = new function().generateCustomSnackbar(
                    findViewById(R.id.activity_main),
                    getLayoutInflater(),
                    getString(R.string.conn_timeout),
                    4000,
                    Color.WHITE,
                    getResources().getColor(R.color.snackWarning)
            );

            btnClockIn = findViewById(R.id.btnClockIn);
            dialog_checkConn = new ProgressDialog(this);
            lblUserInfo = findViewById(R.id.lblNamSurname);
            lblMessage = findViewById(R.id.lblMessage);

            // Each tap starts a new clock-in task.
            btnClockIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Connection_clockin().execute();
                }
            });
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every return to the screen, so the auth and session checks repeat each
        // time. Without a network, the button and message are hidden and only the no-connection
        // text shows.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (isConnected) {
            new Connection_auth().execute();
        } else {
            lblMessage.setVisibility(View.GONE);
            btnClockIn.setVisibility(View.GONE);
            lblUserInfo.setText(getString(R.string.no_conn));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.trouble_ticket:
                // The outcome comes back through onActivityResult.
                startActivityForResult(new Intent(this, TroubleTicketActivity.class), REQUEST_FOR_SEND_TICKET);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private class Connection_auth extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The listener stays on the shared dialog, so cancelling the later session or clock-in
            // dialogs also closes this activity. Outside touches can't cancel, because
            // showProgressDialog disables them.
            dialog_checkConn.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MainActivity.this.finish();
                }
            });
            new function().showProgressDialog(dialog_checkConn, getString(R.string.check_conn));
        }

        @Override
        protected String doInBackground(String... arg0) {
            return new function().authenticateUser(URL_SERVER + URL_AUTH);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog_checkConn.dismiss();

            try {
                // A numeric reply is a code, and numbers not listed here, such as 1, do nothing.
                // QUERY_UNSUCCESS (-1) returns the user to signup.
                switch (Integer.parseInt(result)) {
                    case DB_NO_CONN:
                        snackNoConn.show();
                        break;
                    case TIMEOUT_EXCEPTION:
                        snackTimeout.show();
                        break;
                    case DEVICE_ID_ERROR:
                        snackDeviceError.show();
                        break;
                    case QUERY_UNSUCCESS:
                        Intent intent = new Intent(getApplicationContext(), signupActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }

            } catch (NumberFormatException e) {
                // Any non-numeric reply lands here, including an empty one from a failed request.
                // It is read as user data and the session check runs next. For example, an empty
                // reply shows the retrieval error but still queries the session.
                getUserInfo(result);
                new Connection_session().execute();
            }
        }
    }


    private class Connection_session extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new function().showProgressDialog(dialog_checkConn, getString(R.string.getting_data));
        }

        @Override
        protected String doInBackground(String... arg0) {
            return new function().isUserLogged(URL_SERVER + URL_USER_SESSION);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog_checkConn.dismiss();

            try {
                int value = Integer.parseInt(result);

                switch (value) {
                    case DB_NO_CONN:
                        snackNoConn.show();
                        break;
                    case TIMEOUT_EXCEPTION:
                        snackTimeout.show();
                        break;
                    case DEVICE_ID_ERROR:
                        snackDeviceError.show();
                        break;
                    default:
                        // Apart from the three error codes, a positive number means checked in and
                        // shows the check-out icon. Zero or any other negative, such as -1, means
                        // checked out. Only this branch makes the message and button visible.
                        if (value > 0) {
                            btnClockIn.setImageResource(R.drawable.checkout);
                            lblMessage.setText(R.string.logged_in);
                        } else {
                            btnClockIn.setImageResource(R.drawable.checkin);
                            lblMessage.setText(R.string.logged_out);
                        }
                        lblMessage.setVisibility(View.VISIBLE);
                        btnClockIn.setVisibility(View.VISIBLE);
                        lblUserInfo.setText(getResources().getString(R.string.welcome, name, surname));
                }
            } catch (NumberFormatException e) {
                // non-numeric responses are ignored
            }
        }
    }

    private class Connection_clockin extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new function().showProgressDialog(dialog_checkConn, getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... arg0) {
            return new function().clockIn(URL_SERVER + URL_CLOCKIN);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog_checkConn.dismiss();
            try {
                // OUTSIDE (-3) shows an out-of-site alert whose button only closes it. Other
                // unlisted numbers do nothing.
                switch (Integer.parseInt(result)) {
                    case DB_NO_CONN:
                        snackNoConn.show();
                        break;
                    case TIMEOUT_EXCEPTION:
                        snackTimeout.show();
                        break;
                    case DEVICE_ID_ERROR:
                        snackDeviceError.show();
                        break;
                    case OUTSIDE:
                        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                        b.setTitle(getString(R.string.warning));
                        b.setMessage(getString(R.string.out_of_site));
                        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        b.create().show();
                        break;
                    default:

                }
            } catch (NumberFormatException e) {
                try {
                    // A non-numeric reply may be a JSON object. Only a "code" equal to LUNCH_BREAK
                    // (-4) is acted on: it shows the reply's lunch start and end times for five
                    // seconds.
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("code") == LUNCH_BREAK) {

                        new function().generateCustomSnackbar(
                                findViewById(R.id.activity_main),
                                getLayoutInflater(),
                                getString(R.string.lunch_break, obj.getString("StartLunch"), obj.getString("EndLunch")),
                                5000,
                                Color.WHITE,
                                getResources().getColor(R.color.snackWarning)
                        ).show();
                    }
                } catch (JSONException e1) {
                    // Replies that are not JSON, or JSON without an integer "code", are matched
                    // against LOGIN and LOGOUT. On a match the icon switches to the opposite
                    // action. Any other text is ignored.
                    switch (result) {
                        case LOGIN:
                            btnClockIn.setImageResource(R.drawable.checkout);
                            lblMessage.setText(getString(R.string.checked_in));
                            break;
                        case LOGOUT:
                            btnClockIn.setImageResource(R.drawable.checkin);
                            lblMessage.setText(getString(R.string.checked_out));
                            break;
                        default:
                    }
                }
            }
        }
    }
}
