package de.ralrorix.catalog.network;

import android.net.Uri;

import de.ralrorix.catalog.account.model.Credentials;
import de.ralrorix.catalog.helper.Helper;

import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Sends an action of the account API with the stored login. Synchronous: call it off the main
 * thread.
 */
public class SLUBAccountRequest {

    private static final String ACCOUNTURL = "https://account-api.example/";
    private static final String PREFIX = "tx_slubaccount_account";

    public static JSONObject requestWithAction(String action) {
        return requestWithActionAndParameters(action, new HashMap<String, String>());
    }

    /**
     * Posts the action, user, password and the given parameters as a form.
     *
     * @return the parsed answer, or null when the request or its answer failed
     */
    public static JSONObject requestWithActionAndParameters(String action, HashMap<String, String> params) {
        Uri.Builder b = new Uri.Builder();
        b.appendQueryParameter(PREFIX + "[action]", action);
        b.appendQueryParameter(PREFIX + "[username]", Credentials.getInstance().getUsername());
        b.appendQueryParameter(PREFIX + "[password]", Credentials.getInstance().getPassword());
        for (Map.Entry<String, String> param : params.entrySet()) {
            b.appendQueryParameter(param.getKey(), param.getValue());
        }
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(ACCOUNTURL).openConnection();
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(b.build().getEncodedQuery().getBytes("UTF-8"));
            os.close();
            return new JSONObject(Helper.stringFromInputStream(conn.getInputStream()));
        } catch (Exception e) {
            return null;
        }
    }
}
