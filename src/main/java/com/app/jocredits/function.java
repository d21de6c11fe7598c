/*
 * Holds the request addresses, the shared numeric reply codes, and helpers used by both
 * activities: form-encoded HTTP POSTs, a custom snackbar builder, a spinner dialog and an email
 * check. The device requests read Build.SERIAL and either post it as device_id through postRequest
 * or return DEVICE_ID_ERROR without any network call. Replies are returned as raw strings, and
 * callers sort them into numeric codes or other text. postRequest substitutes TIMEOUT_EXCEPTION
 * when the connection times out.
 */
package com.app.jocredits;

import android.app.ProgressDialog;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class function {

    /**
     * URL_TICKET and URL_SETUP are complete addresses. The other paths are appended by
     * MainActivity to the stored server base.
     */
    public static final String URL_TICKET = "https://service.example/app/troubleTicket.php";
    public static final String URL_SETUP = "https://service.example/app/getSetupData.php";
    public static final String URL_AUTH = "authenticateUser.php";
    public static final String URL_CLOCKIN = "clockIn.php";
    public static final String URL_USERS = "validateUser_ios.php";
    public static final String URL_USER_SESSION = "checkSession.php";

    //http request timeoutException
    public static final int TIMEOUT_EXCEPTION = -998;
    //db connection failure
    public static final int DB_NO_CONN = -2;
    //failed query result
    public static final int QUERY_UNSUCCESS = -1;
    //success query result
    public static final int QUERY_SUCCESS = 1;
    //device SN wasn't found
    public static final int DEVICE_ID_ERROR = -999;
    //return code if user is out of site
    public static final int OUTSIDE = -3;
    //if user try to clock-in/out in the lunch break period
    public static final int LUNCH_BREAK = -4;
    //response for onActivityResult()
    public static final int RESULT_FOR_SENDTICKET_SUCCESS = 1550;
    /**
     * This shares the value 1550 with RESULT_FOR_SENDTICKET_SUCCESS. MainActivity passes it as the
     * request code when opening the ticket screen.
     */
    public static final int REQUEST_FOR_SEND_TICKET = 1550;


    //http POST request
    private String postRequest(Map<String, String> postData, String postUrl, int delayMillis) {
        // The request blocks for up to the connect and read timeouts, which is why the activities
        // call it from AsyncTask.doInBackground.
        BufferedReader reader;
        HttpURLConnection conn = null;
        String result = "";

        try {
            URL url = new URL(postUrl);
            StringBuilder postReq = new StringBuilder();

            //Adding params
            for (Map.Entry<String, String> entry : postData.entrySet()) {
                // Pairs are joined with '&' in map iteration order. For example, temp_id "a b" and
                // device_id "X1" encode to temp_id=a+b&device_id=X1.
                if (postReq.length() != 0) postReq.append('&');
                postReq.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                postReq.append('=');
                // String.valueOf turns a null value into the text "null" rather than failing.
                postReq.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }

            // Content-Length is set to the byte length of this encoded body.
            byte[] postDataBytes = postReq.toString().getBytes("UTF-8");

            //Create the HttpURLConnection
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            // The read timeout applies to each blocking read separately, so a slow reply can take
            // longer than delayMillis in total.
            conn.setConnectTimeout(delayMillis);
            conn.setReadTimeout(delayMillis);

            conn.setDoOutput(true);
            conn.getOutputStream().write(postDataBytes);
            // For HTTP error statuses getInputStream throws an IOException, so the general catch
            // returns the empty result.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

            //Read the response
            for (int c = reader.read(); c != -1; c = reader.read()) result += (char)c;

        }catch(SocketTimeoutException e){
            //Connessione scaduta
            result = String.valueOf(TIMEOUT_EXCEPTION);
        }catch(Exception e){
            //other failures return whatever was read so far
        }finally {
            if(conn != null){
                conn.disconnect();
            }
        }
        //return result
        return result;
    }


    //create custom Snackbar
    public Snackbar generateCustomSnackbar(View rootView, LayoutInflater inflater, String msg, int length, int textColor, int bgColor) {
        Snackbar snackbar = Snackbar.make(rootView, msg, length);
        // The stock text is hidden, not removed, and the inflated layout carries the message in
        // its place.
        Snackbar.SnackbarLayout snackView = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        View snackbarView = inflater.inflate(R.layout.simple_snackbar_layout, null);
        snackbarView.setBackgroundColor(bgColor);
        snackView.setBackgroundColor(bgColor);
        TextView textViewTop = snackbarView.findViewById(R.id.customSnackbarMessage);
        textViewTop.setText(msg);
        textViewTop.setTextColor(textColor);
        // Index 0 places the custom view before the snackbar's own children.
        snackView.addView(snackbarView, 0);
        return snackbar;
    }


    //isEmail function
    public boolean isEmailValid(String email) {
        // This is the platform email pattern, so an empty string does not match.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    //clock in users
    public String clockIn(String URL){
        String result;
        // The serial is read on every call. An empty or Build.UNKNOWN value skips the request
        // entirely.
        final String serialnumber = android.os.Build.SERIAL;
        //create dictionary
        Map<String, String> dataToSend = new LinkedHashMap<>();

        // With an empty serial, or the placeholder "unknown" that Android 8 and later give apps
        // that may not read it, no request is made, and "-999" (DEVICE_ID_ERROR) is returned for
        // callers to show as a device error.
        if(!serialnumber.equals("") && !serialnumber.equals(Build.UNKNOWN)) {
            dataToSend.clear();
            //put SN on Dictionary
            dataToSend.put("device_id", serialnumber);
            //clockIn
            result = postRequest(dataToSend, URL, 10000);
        }else{
            result = String.valueOf(DEVICE_ID_ERROR);
        }

        return result;
    }


    //auth. users
    public String authenticateUser(String URL){
        String result;
        final String serialnumber = android.os.Build.SERIAL;
        Map<String, String> dataToSend = new LinkedHashMap<>();

        // This follows the same serial rule as clockIn.
        if(!serialnumber.equals("") && !serialnumber.equals(Build.UNKNOWN)) {
            dataToSend.clear();
            dataToSend.put("device_id", serialnumber);
            result = postRequest(dataToSend, URL, 10000);
        }else{
            result = String.valueOf(DEVICE_ID_ERROR);
        }

        return result;
    }


    //signup
    public String signupUser(String URL, String temp_id){
        String result;
        final String serialnumber = android.os.Build.SERIAL;
        Map<String, String> dataToSend = new LinkedHashMap<>();

        // This follows the same serial rule. temp_id is sent before device_id.
        if(!serialnumber.equals("") && !serialnumber.equals(Build.UNKNOWN)) {
            dataToSend.clear();
            // With a LinkedHashMap the body keeps put order, so temp_id comes first.
            dataToSend.put("temp_id", temp_id);
            dataToSend.put("device_id", serialnumber);
            result = postRequest(dataToSend, URL, 10000);
        }else{
            result = String.valueOf(DEVICE_ID_ERROR);
        }

        return result;
    }


    //check user session
    public String isUserLogged(String URL){
        String result;
        final String serialnumber = android.os.Build.SERIAL;
        Map<String, String> dataToSend = new LinkedHashMap<>();

        // This follows the same serial rule as clockIn.
        if(!serialnumber.equals("") && !serialnumber.equals(Build.UNKNOWN)) {
            dataToSend.clear();
            dataToSend.put("device_id", serialnumber);
            result = postRequest(dataToSend, URL, 10000);
        }else{
            result = String.valueOf(DEVICE_ID_ERROR);
        }

        return result;
    }


    //show a circular ProgressDialog
    protected void showProgressDialog(ProgressDialog dialog, String message) {
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Back can still cancel the dialog, which fires any cancel listener already set on this
        // dialog object.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    //send ticket
    public String sendTicket(String postUrl,
                      String sdk,
                      String brand,
                      String device,
                      String hardware,
                      String manufactured,
                      String model,
                      String product,
                      String serial,
                      String subject,
                      String body,
                      String email){

        // The keys go out in the order they are put, and every argument is sent as given.
        Map<String, String> dataToSend = new LinkedHashMap<>();

        dataToSend.clear();
        dataToSend.put("sdk", sdk);
        dataToSend.put("brand", brand);
        dataToSend.put("device", device);
        dataToSend.put("hardware", hardware);
        dataToSend.put("manufactured", manufactured);
        dataToSend.put("model", model);
        dataToSend.put("product", product);
        dataToSend.put("serial", serial);
        dataToSend.put("subject", subject);
        dataToSend.put("body", body);
        dataToSend.put("email", email);

        return postRequest(dataToSend, postUrl, 10000);
    }


    //getSetupData
    public String getSetupData(String URL, String companyID) {
        // Unlike the other requests, this sends no device_id, only companyID.
        //create key/value pair
        Map<String, String> dataToSend = new LinkedHashMap<>();
        dataToSend.clear();
        //put key/value to Dictionary
        dataToSend.put("companyID", companyID);
        // The companyID is sent unchanged, and the raw reply is returned the same way as for the
        // other requests.
        return postRequest(dataToSend, URL, 10000);
    }
}
