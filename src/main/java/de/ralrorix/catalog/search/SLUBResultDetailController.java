/*
 * Fetches the details of one catalog record over HTTPS, looked up by exactly one of four keys
 * (record ID, barcode, RSN or PPN), and splits the JSON answer into record, copies, links,
 * references and parts. Each requestDetailsFor method clears the previous keys and results, stores
 * its key and calls performRequest. performRequest starts a DetailRequestTask, which copies the
 * key on the calling thread, builds the URL in the background, and for keys other than the ID
 * resolves a server redirect before reading. The task writes the parsed parts into the outer
 * instance's fields. On the main thread it then sets the state and notifies listeners. The task
 * handle, the state and the listener set are static, so every instance shares them; the results
 * are per instance.
 */
package de.ralrorix.catalog.search;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import cz.msebera.android.httpclient.client.utils.URIBuilder;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.network.helper.SLUBRequestState;
import de.ralrorix.catalog.search.listener.DetailRequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLUBResultDetailController {

    /**
     * Shared by all instances, so a request from any controller cancels a request still running
     * from another.
     */
    private static AsyncTask sDetailRequestTask;
    // Current state
    private static SLUBRequestState sState = SLUBRequestState.notDefined;
    /**
     * A set, so attaching the same listener twice has no effect and returns false; notification
     * order is not defined.
     */
    private static HashSet<DetailRequestListener> sListener = new HashSet<DetailRequestListener>();
    // To search for
    private String sRecordID = null;
    private String sRecordBarcode = null;
    private String sRecordRSN = null;
    private String sRecordPPN = null;
    // Found results
    private JSONObject sRecord = new JSONObject();
    private JSONArray sCopies = new JSONArray();
    private JSONArray sLinks = new JSONArray();
    private JSONArray sReferences = new JSONArray();
    /**
     * Written only by extractPartsFromData, which sets both to empty when the response has no
     * usable parts object.
     */
    private String sPartsTitle = "";
    private JSONArray sPartRecords = new JSONArray();


    public String getsPartsTitle() {
        return sPartsTitle;
    }

    public JSONArray getsPartRecords() {
        return sPartRecords;
    }

    public SLUBRequestState getState() {
        return sState;
    }

    public String getRecordID() {
        return sRecordID;
    }

    public JSONObject getRecord() {
        return sRecord;
    }

    public JSONArray getCopies() {
        return sCopies;
    }

    public JSONArray getsLinks() {
        return sLinks;
    }

    public JSONArray getsReferences() {
        return sReferences;
    }

    /**
     * Returns false when the listener is already attached.
     */
    public boolean attachListener(DetailRequestListener listener) {
        return sListener.add(listener);
    }


    /**
     * Returns false when the listener was not attached.
     */
    public boolean detachListener(DetailRequestListener listener) {
        return sListener.remove(listener);
    }


    /**
     * resetResults must run before the key is stored, or a key left over from an earlier lookup
     * could take priority in determinePath.
     */
    public void requestDetailsForID(String recordID) {
        resetResults();
        this.sRecordID = recordID;
        performRequest();
    }


    public void requestDetailsForBarcode(String recordBarcode) {
        resetResults();
        this.sRecordBarcode = recordBarcode;
        performRequest();
    }


    public void requestDetailsForRSN(String recordRSN) {
        resetResults();
        this.sRecordRSN = recordRSN;
        performRequest();
    }

    public void requestDetailsForPPN(String recordPPN) {
        resetResults();
        this.sRecordPPN = recordPPN;
        performRequest();
    }

    private void resetResults() {
        sRecordID = null;
        sRecordBarcode = null;
        sRecordRSN = null;
        sRecordPPN = null;
        sRecord = new JSONObject();
        sCopies = new JSONArray();
        sLinks = new JSONArray();
    }

    /**
     * A missing, cancelled or finished task is replaced by a new one. A running task is cancelled
     * with interruption first, and AsyncTask then calls its onCancelled instead of onPostExecute,
     * so listeners hear only from the newest task.
     */
    private void performRequest() {
        if (sDetailRequestTask == null || sDetailRequestTask.isCancelled() || sDetailRequestTask.getStatus() == AsyncTask.Status.FINISHED) {
            sDetailRequestTask = new DetailRequestTask().execute();
        } else if (sDetailRequestTask.getStatus() == AsyncTask.Status.RUNNING) {
            sDetailRequestTask.cancel(true);
            sDetailRequestTask = new DetailRequestTask().execute();
        }
    }

    /**
     * A non-static inner class, so the background work writes straight into the fields of the
     * controller that started it.
     */
    private class DetailRequestTask extends AsyncTask<Void, Void, Boolean> {

        private String mBarcode;
        private String mRecordID;
        private String mRecordRSN;
        private String mRecordPPN;

        /**
         * Runs on the calling thread at construction, so the key is captured before execute and
         * later requests that change the controller's fields cannot change this task's path.
         */
        public DetailRequestTask() {
            this.mBarcode = null;
            this.mRecordID = null;
            this.mRecordRSN = null;
            this.mRecordPPN = null;
            this.mBarcode = sRecordBarcode;
            this.mRecordID = sRecordID;
            this.mRecordRSN = sRecordRSN;
            this.mRecordPPN = sRecordPPN;
        }


        /**
         * Runs on the main thread before doInBackground, so listeners see the start before any
         * network work begins.
         */
        @Override
        protected void onPreExecute() {
            sState = SLUBRequestState.Running;
            for (DetailRequestListener listener : sListener) {
                listener.detailRequestDidStart();
            }
        }


        /**
         * Any exception along the way is turned into false, including URI building, certificate
         * loading, connection, HTTP error and JSON parsing. onPostExecute then reports it as an
         * error.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                URIBuilder uriBuilder = new URIBuilder();
                uriBuilder.setScheme("https");
                uriBuilder.setHost("katalogbeta.slub-dresden.de");

                // The path must be set before the connection is opened, because
                // getHttpsURLConnection replaces it from the redirect and rebuilds the URL from
                // the same builder.
                determinePath(uriBuilder);

                setParameter(uriBuilder);


                URL url = new URL(uriBuilder.build().toString());

                SSLContext sslContext = generateSSLContext();
                // Passing true allows exactly one redirect resolution; the nested call passes
                // false, so it cannot recurse again.
                HttpsURLConnection urlConnection = getHttpsURLConnection(url, sslContext, uriBuilder, true);

                createRecordFromInputStream(urlConnection.getInputStream());

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        private void setParameter(URIBuilder uriBuilder) {
            // Parameter
            uriBuilder.addParameter("tx_find_find[format]", "data");
            uriBuilder.addParameter("tx_find_find[data-format]", "app");
            uriBuilder.addParameter("type", "1369315142");
        }

        /**
         * The keys are checked in a fixed order: ID, barcode, RSN, PPN. If all are null, no path
         * is set and the request goes to the host root.
         */
        private void determinePath(URIBuilder uriBuilder) {

            if (mRecordID != null) {
                uriBuilder.setPath(String.format("/id/%s", mRecordID));
            }
            else if (mBarcode != null) {
                uriBuilder.setPath(String.format("/bc/%s", mBarcode));
            }
            else if (mRecordRSN != null) {
                uriBuilder.setPath(String.format("/rsn/%s", mRecordRSN));
            }
            else if (mRecordPPN != null) {
                uriBuilder.setPath(String.format("/ppn/%s", mRecordPPN));
            }
        }

        @NonNull
        private HttpsURLConnection getHttpsURLConnection(URL url, SSLContext sslContext, URIBuilder uriBuilder, Boolean follow) throws IOException {
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

            // Timeouts are in milliseconds: 20 s to wait for data, 30 s to connect.
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            // Barcode, RSN and PPN lookups redirect; request the redirected path once more with the parameters
            if (follow && (mBarcode != null || mRecordRSN != null || mRecordPPN != null)) {
                // Called only to send the request and follow the redirect; the body of this first
                // answer is not read.
                urlConnection.getInputStream();
                URL redirectURL = urlConnection.getURL();

                uriBuilder.setPath(redirectURL.getPath());

                try {
                    url = new URL(uriBuilder.build().toString());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                urlConnection = getHttpsURLConnection(url, sslContext, uriBuilder, false);
            }
            return urlConnection;
        }

        @NonNull
        private SSLContext generateSSLContext() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = SLUBApp.getAppContext().getResources().openRawResource(R.raw.cacert);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore; a keystore must be loaded before
            // setCertificateEntry will accept entries.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        }

        @NonNull
        private HttpURLConnection getHttpURLConnection(URL url, URIBuilder uriBuilder) throws IOException {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            if (mBarcode != null || mRecordRSN != null || mRecordPPN != null) {
                urlConnection.getInputStream();
                URL redirectURL = urlConnection.getURL();

                uriBuilder.setPath(redirectURL.getPath());

                try {
                    url = new URL(uriBuilder.build().toString());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                urlConnection = getHttpURLConnection(url, uriBuilder);
            }
            return urlConnection;
        }

        /**
         * The whole body is read into a string first. A malformed body throws JSONException before
         * any field is touched. After that, each extractor catches its own errors, so a missing
         * key only empties that one result.
         */
        private void createRecordFromInputStream(InputStream in) throws IOException, JSONException {

            String resultString = Helper.stringFromInputStream(in);
            JSONObject jsonObject = new JSONObject(resultString);

            extractRecordFromData(jsonObject);
            extractCopiesFromData(jsonObject);
            extractLinksFromData(jsonObject);
            extractReferencesFromData(jsonObject);
            extractPartsFromData(jsonObject);
        }

        /**
         * Both keys are required: if "title" is present but "records" is missing, the title is
         * already stored and the catch then resets both.
         */
        private void extractPartsFromData(JSONObject jsonObject) {
            try {
                JSONObject parts = jsonObject.getJSONObject("parts");
                SLUBResultDetailController.this.sPartsTitle = parts.getString("title");
                SLUBResultDetailController.this.sPartRecords = parts.getJSONArray("records");
            } catch (JSONException jsonException) {
                SLUBResultDetailController.this.sPartsTitle = "";
                SLUBResultDetailController.this.sPartRecords = new JSONArray();
            }
        }

        private void extractReferencesFromData(JSONObject jsonObject) {
            try {
                SLUBResultDetailController.this.sReferences = jsonObject.getJSONArray("references");
            } catch (JSONException jsonException) {
                SLUBResultDetailController.this.sReferences = new JSONArray();
            }
        }

        private void extractLinksFromData(JSONObject jsonObject) {
            try {
                SLUBResultDetailController.this.sLinks = jsonObject.getJSONArray("links");
            } catch (JSONException jsonException) {
                SLUBResultDetailController.this.sLinks = new JSONArray();
            }
        }

        private void extractRecordFromData(JSONObject jsonObject) {
            try {
                SLUBResultDetailController.this.sRecord = jsonObject.getJSONObject("record");
            } catch (JSONException jsonException) {
                SLUBResultDetailController.this.sRecord = new JSONObject();
            }
        }

        /**
         * "copies" may be an array or an object of groups. Any other type leaves sCopies as
         * resetResults set it, an empty array.
         */
        private void extractCopiesFromData(JSONObject jsonObject) {
            try {
                Object extractedCopiesObject = jsonObject.get("copies");

                // An exact class comparison, so only plain JSONArray and JSONObject values match.
                if (extractedCopiesObject.getClass() == JSONArray.class) {
                    SLUBResultDetailController.this.sCopies = (JSONArray) extractedCopiesObject;

                } else if (extractedCopiesObject.getClass() == JSONObject.class) {
                    // Grouped copies: flatten into one array, each group's key followed by its copies
                    JSONArray jsonArray = new JSONArray();

                    // Example: {"A":[c1,c2],"B":[c3]} becomes ["A",c1,c2,"B",c3], with groups in
                    // the order names() returns them. Readers must tell group keys from copy
                    // entries by type.
                    // names() returns null for an empty object, which has no copies.
                    JSONArray names = ((JSONObject) extractedCopiesObject).names();
                    for (int i = 0; names != null && i < names.length(); i++) {
                        jsonArray.put(names.get(i));

                        // If any group's value is not an array, getJSONArray throws and the catch
                        // discards the whole flattened list, leaving sCopies empty.
                        JSONArray array = ((JSONObject) extractedCopiesObject).getJSONArray((String) names.get(i));
                        for (int j = 0; j < array.length(); j++) {
                            jsonArray.put(array.get(j));
                        }
                    }

                    SLUBResultDetailController.this.sCopies = jsonArray;
                }

            } catch (JSONException jsonException) {
                SLUBResultDetailController.this.sCopies = new JSONArray();
            }
        }


        /**
         * Runs on the main thread, and only for a task that was not cancelled; the shared state is
         * set before the listeners are called, so they read the new state.
         */
        @Override
        protected void onPostExecute(Boolean hasSucceeded) {
            if (hasSucceeded) {
                sState = SLUBRequestState.Complete;
                for (DetailRequestListener listener : sListener) {
                    listener.didFetchDetails();
                }
            } else {
                sState = SLUBRequestState.Error;
                for (DetailRequestListener listener : sListener) {
                    listener.errorWhileRequestingDetails();
                }
            }
        }
    }
}
