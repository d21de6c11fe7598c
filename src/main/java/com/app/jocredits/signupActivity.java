/*
 * Handles signup in two chained background requests. When both ID fields are filled, a setup
 * lookup sends the company ID and gets back JSON. On success its host URL is stored in URL_SERVER,
 * and a second request validates the temp ID against that host. If validation succeeds, the host
 * URL is saved to preferences and MainActivity replaces this screen. Each failure code shows one
 * of the snackbars built in onCreate, and an options-menu item opens a ticket screen whose success
 * result also shows a snackbar.
 */
package com.app.jocredits;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import static com.app.jocredits.function.*;

public class signupActivity extends AppCompatActivity {

    /**
     * Written only by Connection_setup on QUERY_SUCCESS, just before it starts Connection_user,
     * which reads it. That is why the two tasks must run in this order.
     */
    String URL_SERVER;

    /**
     * Shared by both tasks: each shows it in onPreExecute and dismisses it in onPostExecute, so it
     * stays up across the chained requests, with one gap between them.
     */
    ProgressDialog dialog_loading;

    /**
     * Built once in onCreate and reused on every attempt, so repeated failures show the same
     * instances.
     */
    Snackbar snackDeviceError, snackSignupFail, snackNoConn, snackTimeout, snackRetrieveError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        final Button btnSignup = findViewById(R.id.btnSignup);
        final EditText txtTempID = findViewById(R.id.txtTempID);
        final EditText txtCompanyID = findViewById(R.id.txtCompanyID);

        dialog_loading = new ProgressDialog(this);

        // All snackbars attach to the activity_signup root view; only the timeout one uses the
        // warning colour instead of the error colour.
        snackNoConn = new function().generateCustomSnackbar(findViewById(R.id.activity_signup),
                getLayoutInflater(),
                getString(R.string.db_no_conn),
                3000,
                Color.WHITE,
                getResources().getColor(R.color.snackError));

        snackDeviceError = new function().generateCustomSnackbar(findViewById(R.id.activity_signup),
                getLayoutInflater(),
                getString(R.string.device_id_error),
                4000,
                Color.WHITE,
                getResources().getColor(R.color.snackError));

        snackSignupFail = new function().generateCustomSnackbar(findViewById(R.id.activity_signup),
                getLayoutInflater(),
                getString(R.string.signup_fail),
                3000,
                Color.WHITE,
                getResources().getColor(R.color.snackError));

        snackTimeout = new function().generateCustomSnackbar(findViewById(R.id.activity_signup),
                getLayoutInflater(),
                getString(R.string.conn_timeout),
                4000,
                Color.WHITE,
                getResources().getColor(R.color.snackWarning));

        snackRetrieveError = new function().generateCustomSnackbar(findViewById(R.id.activity_signup),
                getLayoutInflater(),
                getString(R.string.error_retrive_data),
                3000,
                Color.WHITE,
                getResources().getColor(R.color.snackError));

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String tempID = String.valueOf(txtTempID.getText());
                String companyID = String.valueOf(txtCompanyID.getText());

                View focusView = null;

                // Both fields are checked independently so each empty one gets its own error; if
                // both are empty, focus lands on the company ID field because the second check
                // overwrites focusView.
                if (TextUtils.isEmpty(tempID)) {
                    txtTempID.setError(getString(R.string.error_field_required));
                    focusView = txtTempID;
                }

                if (TextUtils.isEmpty(companyID)) {
                    txtCompanyID.setError(getString(R.string.error_field_required));
                    focusView = txtCompanyID;
                }

                if (focusView != null) {
                    focusView.requestFocus();
                } else {

                    // getCurrentFocus can return null when nothing holds focus, so the keyboard is
                    // hidden only when a focused view supplies a window token.
                    View view = signupActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // The company ID goes to doInBackground as params[0], while the temp ID rides
                    // in the constructor for the second request.
                    new Connection_setup(tempID).execute(companyID);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.trouble_ticket) {
            // Any result is handled in onActivityResult, which looks only at the result code.
            startActivityForResult(new Intent(this, TroubleTicketActivity.class), REQUEST_FOR_SEND_TICKET);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any child activity returning this result code triggers
        // the success snackbar; other results do nothing.
        if (resultCode == RESULT_FOR_SENDTICKET_SUCCESS) {
            new function().generateCustomSnackbar(findViewById(R.id.activity_signup),
                    getLayoutInflater(),
                    getString(R.string.sending_ticket_success),
                    4000,
                    Color.WHITE,
                    getResources().getColor(R.color.snackSuccess)).show();
        }
    }

    // Looks up the company's server host, then validates the user against it.
    private class Connection_setup extends AsyncTask<String, Void, String> {

        String tempID;

        /**
         * Kept so onPostExecute can pass it on to Connection_user after the host lookup succeeds.
         */
        private Connection_setup(String tempID) {
            this.tempID = tempID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new function().showProgressDialog(dialog_loading, getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and returns the raw response text for onPostExecute to parse.
            return new function().getSetupData(URL_SETUP, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog_loading.dismiss();

            // An empty response only dismisses the dialog; no message is shown.
            if (!result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    int status = jsonObject.getInt("status");

                    // Status codes other than these three fall through silently, leaving the user
                    // on the form with no message.
                    switch (status) {
                        case TIMEOUT_EXCEPTION:
                            snackTimeout.show();
                            break;
                        case QUERY_UNSUCCESS:
                            snackSignupFail.show();
                            break;
                        case QUERY_SUCCESS:
                            // getString throws JSONException when "host_url" is missing, so the
                            // catch shows the retrieve error and URL_SERVER keeps its earlier
                            // value.
                            URL_SERVER = jsonObject.getString("host_url");
                            // Started from onPostExecute, which runs on the UI thread as
                            // AsyncTask.execute requires.
                            new Connection_user().execute(tempID);
                            break;
                    }
                } catch (JSONException ex) {
                    snackRetrieveError.show();
                }
            }
        }
    }

    private class Connection_user extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new function().showProgressDialog(dialog_loading, getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            // The host from the setup lookup and the users path are joined by plain concatenation
            // with no separator added.
            return new function().signupUser(URL_SERVER + URL_USERS, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog_loading.dismiss();

            if (!result.equals("")) {
                try {
                    // The validation reply is a bare integer, unlike the JSON reply from the setup
                    // lookup. Text that fails to parse shows the retrieve error.
                    int status = Integer.parseInt(result);

                    // DEVICE_ID_ERROR and DB_NO_CONN can arise only in this step; unlisted codes
                    // are ignored as in the setup task.
                    switch (status) {
                        case DEVICE_ID_ERROR:
                            snackDeviceError.show();
                            break;
                        case TIMEOUT_EXCEPTION:
                            snackTimeout.show();
                            break;
                        case DB_NO_CONN:
                            snackNoConn.show();
                            break;
                        case QUERY_UNSUCCESS:
                            snackSignupFail.show();
                            break;
                        case QUERY_SUCCESS:
                            // The host URL is stored under "hostURL" in the private
                            // "SharedUserData" file. apply updates the in-memory preferences at
                            // once and writes to disk later, so MainActivity can read the value
                            // straight away.
                            SharedPreferences sharedPreferences = signupActivity.this.getSharedPreferences("SharedUserData", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("hostURL", URL_SERVER);
                            editor.apply();

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                            // Finishing removes the signup screen from the back stack, so Back
                            // from MainActivity does not return here.
                            finish();
                            break;
                    }
                } catch (NumberFormatException ex) {
                    snackRetrieveError.show();
                }
            }
        }
    }
}
