/*
 * Runs paged, faceted catalog searches over HTTPS and holds the query, page, selected facets,
 * results and state in static fields behind a lazily created singleton. search starts a new query
 * at page 1. fetchNextPageOfSearchResults moves to the next page only while more results remain,
 * and adding or removing a facet restarts the current query at page 1. Each path ends in
 * performSearch, which cancels any earlier SearchTask and starts a new one. That task builds the
 * URL from the static fields, fetches JSON with a bundled CA certificate, and on the main thread
 * appends the results, rebuilds the available facets, sets the state and notifies listeners.
 */
package de.ralrorix.catalog.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import cz.msebera.android.httpclient.client.utils.URIBuilder;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.helper.Helper;
import de.ralrorix.catalog.helper.JSONToInternalDataModel;
import de.ralrorix.catalog.network.helper.SLUBRequestState;
import de.ralrorix.catalog.search.listener.SearchRequestListener;
import de.ralrorix.catalog.search.listener.SearchResultListener;
import de.ralrorix.catalog.search.model.SLUBAvailableFacet;
import de.ralrorix.catalog.search.model.SLUBFacetValue;
import de.ralrorix.catalog.search.model.SLUBSearchResult;
import de.ralrorix.catalog.search.model.SLUBSelectedFacet;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLUBSearchController implements SearchRequestListener {

    /**
     * Kept as a string from preferences. It is sent as the facetCount parameter and also parsed as
     * the page size when deciding whether more results remain.
     */
    private static String count;
    private static String sortOrder;
    /**
     * A list, so a listener attached twice is notified twice; detach removes one occurrence.
     */
    private static ArrayList<SearchResultListener> sListener = new ArrayList<>();
    private static AsyncTask sSearchTask = null;
    public static String sQuery = "";
    /**
     * One-based page number sent to the server; reset to 1 whenever the result set starts over.
     */
    private static int page = 1;
    private static ArrayList<SLUBSelectedFacet> activeFacets = new ArrayList<>();
    private static ArrayList<SLUBAvailableFacet> availableFacets = new ArrayList<>();
    /**
     * Set to true whenever a new result set starts.
     */
    public static boolean thereAreMoreResults = false;
    private static ArrayList<SLUBSearchResult> sSearchResults = new ArrayList<>();
    private static SLUBRequestState sState = SLUBRequestState.notDefined;

    public static ArrayList<SLUBSelectedFacet> getActiveFacets() {
        return activeFacets;
    }

    public static ArrayList<SLUBAvailableFacet> getAvailableFacets() {
        return availableFacets;
    }

    public static SLUBRequestState getState() {
        return sState;
    }

    /**
     * Preferences are read once when the instance is created. Later changes apply only after
     * setSearchParameters runs again.
     */
    private SLUBSearchController() {
        setSearchParameters();
    }

    public static ArrayList<SLUBSearchResult> getSearchResults() {
        return sSearchResults;
    }


    /**
     * The holder class is initialized on the first call, so the constructor, and with it the
     * preference read, runs once and only when first needed.
     */
    public static SLUBSearchController getInstance() {
        return SLUBSearchController.LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final SLUBSearchController INSTANCE = new SLUBSearchController();
    }

    /**
     * Falls back to "20" results and "score desc" sorting when the preferences hold no value.
     */
    static void setSearchParameters() {
        Context context = SLUBApp.getAppContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        count = sharedPref.getString("slubSearchCount", "20");
        sortOrder = sharedPref.getString("slubSortOrder", "score desc");
    }

    public static boolean attachListener(SearchResultListener listener) {
        return sListener.add(listener);
    }


    public static boolean detachListener(SearchResultListener listener) {
        return sListener.remove(listener);
    }

    /**
     * An empty string does nothing: no state is cleared and no request starts. A null argument
     * throws NullPointerException from equals.
     */
    public void search(String searchString) {
        if (!searchString.equals("")) {
            sQuery = searchString;
            page = 1;
            sSearchResults.clear();
            activeFacets.clear();
            availableFacets.clear();
            thereAreMoreResults = true;
            performSearch();
        }
    }


    /**
     * Acts only in PartiallyCompleted. While a page is Running, or after Complete or Error, the
     * call is ignored, so repeated calls during a load do not skip pages.
     */
    public void fetchNextPageOfSearchResults() {
        if (sState == SLUBRequestState.PartiallyCompleted) {
            page++;
            performSearch();
        }
    }

    /**
     * Duplicates are not checked; adding the same facet twice sends its parameter twice.
     */
    public void addFacets(SLUBSelectedFacet activeFacet) {
        activeFacets.add(activeFacet);
        searchWithUpdatedFacets();
    }

    /**
     * Removes the first facet equal to the argument by its equals method; the search restarts even
     * if nothing was removed.
     */
    public void removeFacets(SLUBSelectedFacet activeFacet) {
        activeFacets.remove(activeFacet);
        searchWithUpdatedFacets();
    }

    /**
     * Keeps the query and the selected facets but drops the results and available facets, so the
     * next response rebuilds them from page 1.
     */
    private void searchWithUpdatedFacets() {
        page = 1;
        sSearchResults.clear();
        availableFacets.clear();
        thereAreMoreResults = true;
        performSearch();
    }

    /**
     * A running search was made for an earlier query, page or facet set: it is cancelled, so its
     * answer is dropped, and this call's search starts.
     */
    private void performSearch() {
        // cancel(false) does not interrupt the old task, but it marks it cancelled, so its
        // onPostExecute never runs. Because isCancelled is then true, the check below always
        // starts a new task, whether or not an old one existed.
        if (sSearchTask != null) {
            sSearchTask.cancel(false);
        }
        if (sSearchTask == null || sSearchTask.isCancelled() || sSearchTask.getStatus() == AsyncTask.Status.FINISHED) {
            sSearchTask = new SearchTask().execute();
        }
    }

    private class SearchTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled in the background and read in onPostExecute; it stays null when doInBackground
         * fails, and that path never reads it.
         */
        private JSONObject response;

        @Override
        protected void onPreExecute() {
            sState = SLUBRequestState.Running;
            for (SearchResultListener listener : sListener) {
                listener.searchDidStart();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                URIBuilder uriBuilder = new URIBuilder();
                // Host
                uriBuilder.setScheme("https");
                uriBuilder.setHost("katalogbeta.slub-dresden.de");

                // Parameter
                uriBuilder.addParameter("tx_find_find[format]", "data");
                uriBuilder.addParameter("tx_find_find[data-format]", "app");
                uriBuilder.addParameter("type", "1369315142");

                // Search parameters
                uriBuilder.addParameter("tx_find_find[q][default]", sQuery);
                uriBuilder.addParameter("tx_find_find[page]", String.valueOf(page));
                uriBuilder.addParameter("tx_find_find[facetCount]", count);
                uriBuilder.addParameter("tx_find_find[sort]", sortOrder);

                for (SLUBSelectedFacet activeFacet : activeFacets) {
                    // Each selected facet becomes its own parameter with the value "1"; for name n
                    // and value v the key is tx_find_find[facet][n][v].
                    uriBuilder.addParameter(String.format("tx_find_find[facet][%s][%s]", activeFacet.getFacetName(), activeFacet.getFacetValue()), "1");
                }

                URL url = new URL(uriBuilder.build().toString());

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
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);

                // A non-success HTTP status makes getInputStream throw IOException, which turns
                // into false.
                InputStream in = urlConnection.getInputStream();
                String resultString = Helper.stringFromInputStream(in);
                response = new JSONObject(resultString);
            } catch (Exception e) {
                return false;
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean hasSucceeded) {
            if (hasSucceeded) {
                // The response is applied here, on the main thread that reads the results, and
                // setSearchResultsFromJSON chooses Complete or PartiallyCompleted.
                setSearchResultsFromJSON(response);
                for (SearchResultListener listener : sListener) {
                    listener.didFetchSearchResults();
                }
            } else {
                sState = SLUBRequestState.Error;
                for (SearchResultListener listener : sListener) {
                    listener.errorWhileSearching();
                }
            }
        }
    }

    /**
     * Example: with numFound 45 and count 20, start 0 gives 20 < 45, so PartiallyCompleted; start
     * 40 gives 60 >= 45, so Complete. A non-numeric count or numFound throws and returns false.
     * The state and any docs already appended then stay as they are.
     */
    private boolean setSearchResultsFromJSON(JSONObject jsonObject) {
        try {
            int found = Integer.valueOf(jsonObject.getString("numFound"));
            int shown = Integer.valueOf(jsonObject.getString("start")) + Integer.valueOf(count);

            if (shown >= found) {
                sState = SLUBRequestState.Complete;
            } else {
                sState = SLUBRequestState.PartiallyCompleted;
            }

            // Docs are appended, not replaced, so successive pages accumulate; search and facet
            // changes clear the list before page 1.
            JSONArray jsonArray = jsonObject.getJSONArray("docs");
            for (int i = 0; i < jsonArray.length(); i++) {

                SLUBSearchResult result = new SLUBSearchResult();

                JSONObject jsonDoc = jsonArray.getJSONObject(i);
                result.id = jsonDoc.getString("id");
                result.title = jsonDoc.getString("title");
                result.format = JSONToInternalDataModel.JSONObjectToString("format", jsonDoc);
                result.author = JSONToInternalDataModel.JSONObjectToString("author", jsonDoc);
                result.creationDate = jsonDoc.getString("creationDate");

                sSearchResults.add(result);
            }

            // Facets are rebuilt from each response and replace those of the previous page.
            availableFacets.clear();

            JSONObject facetObject = jsonObject.getJSONObject("facets");
            Iterator<String> it = facetObject.keys();

            while (it.hasNext()) {
                String facetName = it.next();

                JSONObject facetTranslationAndValues = facetObject.getJSONObject(facetName);
                SLUBAvailableFacet availableFacet = new SLUBAvailableFacet(facetName, JSONToInternalDataModel.JSONObjectToString("translation", facetTranslationAndValues));

                JSONObject facetValues = facetTranslationAndValues.getJSONObject("values");
                Iterator<String> jit = facetValues.keys();

                while (jit.hasNext()) {
                    String valueKey = jit.next();

                    JSONObject valueTranslationAndCount = facetValues.getJSONObject(valueKey);
                    // The third value is read from the "values" key of each facet value object.
                    SLUBFacetValue facetValue = new SLUBFacetValue(valueKey, JSONToInternalDataModel.JSONObjectToString("translation", valueTranslationAndCount), JSONToInternalDataModel.JSONObjectToString("values", valueTranslationAndCount));

                    availableFacet.addFacetValue(facetValue);
                }

                availableFacets.add(availableFacet);
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
