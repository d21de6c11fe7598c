/*
 * Collects a support ticket's subject, body and reply email, checks them, and posts them with the
 * device's build details to the fixed ticket address through function.sendTicket on a background
 * task. On a QUERY_SUCCESS reply it hands RESULT_FOR_SENDTICKET_SUCCESS back to MainActivity and
 * closes. A failure shows a snackbar and keeps the form open.
 */
package com.app.jocredits;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.MultiAutoCompleteTextView;

import static com.app.jocredits.function.*;

public class TroubleTicketActivity extends AppCompatActivity {

    AutoCompleteTextView txtSubject, txtEmail;
    MultiAutoCompleteTextView txtBody;
    ProgressDialog dialog_loading;
    Snackbar snackTicketFail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_ticket);

        txtSubject = findViewById(R.id.txtSubject);
        txtBody = findViewById(R.id.txtBody);
        txtEmail = findViewById(R.id.txtEmail);
        // This gives the field an email-style keyboard. The address itself is checked only when
        // sending.
        txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        dialog_loading = new ProgressDialog(this);
        // Built once and shown for every failed send.
        snackTicketFail = new function().generateCustomSnackbar(
                findViewById(R.id.activity_trouble_ticket),
                getLayoutInflater(),
                getString(R.string.sending_ticket_fail),
                3000,
                Color.WHITE,
                getResources().getColor(R.color.snackError));
    }


    /**
     * Every field is checked and marked. Each later failure overwrites focusView, so focus lands
     * on the topmost failing field: subject, then body, then email. An empty email fails the
     * pattern check too.
     */
    public void sendTicket(View view) {
        //get all info about device
        int sdk = Build.VERSION.SDK_INT;                    //API Version
        String brand = android.os.Build.BRAND;              //Manufacturer Name
        String device = android.os.Build.DEVICE;            //Industrial Name
        String hardware = android.os.Build.HARDWARE;        //Hardware Name
        String manufactured = android.os.Build.MANUFACTURER;//Manufacturer Name
        String model = android.os.Build.MODEL;              //Commercial Name
        String product = android.os.Build.PRODUCT;          //Industrial Name
        // The serial is sent as read, without the empty or "unknown" check that function applies
        // to device requests.
        String serial = android.os.Build.SERIAL;            //DeviceID

        String subject = String.valueOf(txtSubject.getText());
        String body = String.valueOf(txtBody.getText());
        String email = String.valueOf(txtEmail.getText());
        View focusView = null;

        //form validation (empty fields, email confirm)
        if (!new function().isEmailValid(email)) {
            txtEmail.setError(getString(R.string.error_invalid_email));
            focusView = txtEmail;
        }
        if (TextUtils.isEmpty(body)) {
            txtBody.setError(getString(R.string.error_field_required));
            focusView = txtBody;
        }
        if (TextUtils.isEmpty(subject)) {
            txtSubject.setError(getString(R.string.error_field_required));
            focusView = txtSubject;
        }
        // The argument order in the execute call must match the indices that doInBackground reads.
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            //send ticket
            new Connection_ticket().execute(String.valueOf(sdk), brand, device, hardware, manufactured,
                    model, product, serial, subject, body, email);
        }
    }


    private class Connection_ticket extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            new function().showProgressDialog(dialog_loading, getString(R.string.sending_ticket));
        }

        @Override
        protected String doInBackground(String... arg0) {
            // URL_TICKET is a complete address, not joined to the stored server base.
            return new function().sendTicket(
                    URL_TICKET,
                    arg0[0], //sdk
                    arg0[1], //brand
                    arg0[2], //device
                    arg0[3], //hardware
                    arg0[4], //manufactured
                    arg0[5], //model
                    arg0[6], //product
                    arg0[7], //serial
                    arg0[8], //subject
                    arg0[9], //body
                    arg0[10] //email
            );
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog_loading.dismiss();

            try {
                // Only -1 and 1 are handled. Other numbers, including the local timeout code -998,
                // leave the form open with no message. Any non-numeric reply, such as an empty one
                // from a failed request, counts as a failure.
                switch (Integer.parseInt(result)) {
                    case QUERY_UNSUCCESS:
                        snackTicketFail.show();
                        break;
                    case QUERY_SUCCESS:
                        setResult(RESULT_FOR_SENDTICKET_SUCCESS);
                        finish();
                }
            } catch (NumberFormatException e) {
                snackTicketFail.show();
            }
        }
    }
}
