/*
 * Queues game result reports, stores the queue in ComplexPreferences under one key, and posts them
 * to the server on a background thread. newInstance must be called first: it creates the shared
 * instance and loads reports queued in earlier runs. putResult queues a report unless one with the
 * same "date" is already queued. postResults sends each queued report on one worker thread and
 * drops it from the queue and storage only when the server replies with result "success". Reports
 * are identified by the "date" field inside the JSON stored under Keys.REPORT.
 */
package com.alvovan.lib.postresults.handlers;

import android.support.annotation.NonNull;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.alvovan.lib.server.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PostGameResultHandler {
    private static final String RESULTS_LIST = "results_list";
    private static ExecutorService mExecutorService;
    private volatile static PostGameResultHandler msPostGameResultHandler;
    private static ComplexPreferences msComplexPreferences;
    /**
     * In-memory queue, written back to preferences after every add or removal.
     */
    private static ArrayList<ReportEntity> notPostedResultsList;

    /**
     * Only the first call's preferences are used; later calls return the existing instance and
     * ignore the argument.
     */
    public static PostGameResultHandler newInstance(@NonNull ComplexPreferences complexPreferences) {
        if (complexPreferences == null){
            throw new IllegalArgumentException("complexPreferences can't be null");
        }
        if (msPostGameResultHandler == null) {
            msPostGameResultHandler = new PostGameResultHandler();
            msComplexPreferences = complexPreferences;
            notPostedResultsList = msComplexPreferences.
                    getObject(RESULTS_LIST,
                            new TypeToken<ArrayList<ReportEntity>>() {
                            }.getType());
            // A null result means nothing has been stored under RESULTS_LIST yet.
            if (notPostedResultsList == null) {
                notPostedResultsList = new ArrayList<>();
            }
        }
        return msPostGameResultHandler;
    }

    private PostGameResultHandler() {
    }


    /**
     * Writes and commits the whole list; both callers hold the instance lock.
     */
    private void saveNotPostedResultsList(){
        if (msComplexPreferences != null) {
            msComplexPreferences.putObject(RESULTS_LIST, notPostedResultsList);
            msComplexPreferences.commit();
        }
    }
    /**
     * Drops queued entries whose report date equals the posted one's. An entry whose report cannot
     * be parsed is left in place by the catch.
     */
    private synchronized void removePostedResultEntity(ReportEntity reportEntity){
        for (int i = 0; i < notPostedResultsList.size(); i++) {
            ReportEntity reportEntity1 = notPostedResultsList.get(i);
            try {
                if (getReportDateString(reportEntity).equals(getReportDateString(reportEntity1))){
                    notPostedResultsList.remove(i);
                    saveNotPostedResultsList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the REPORT value as JSON and returns its "date". It throws if the value is missing,
     * is not JSON or has no date.
     */
    private String getReportDateString(ReportEntity reportEntity) throws Exception{
        JSONObject jsonObject = new JSONObject(reportEntity.mData.get(Keys.REPORT));
        return jsonObject.getString("date");
    }

    /**
     * One unparsable queued entry makes this throw. putResult catches that, so the new report is
     * not queued.
     */
    private boolean containsReportWithDate(ReportEntity reportEntity) throws Exception{
        boolean result = false;
        for (ReportEntity entity : notPostedResultsList) {
            if (getReportDateString(reportEntity).equals(getReportDateString(entity))){
                result = true;
                break;
            }
        }
        return result;
    }

    public synchronized void putResult(ReportEntity data) {
        try {
            // Duplicates are judged by date alone, so two reports built within the same second
            // count as one.
            if (!containsReportWithDate(data)) {
                notPostedResultsList.add(data);
                saveNotPostedResultsList();
            } else {
                Log.e("AlvoVanResult", "containsReportWithDate");
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e("AlvoVanResult", "putResult JSONException: " + e.getMessage());
        }
    }

    /**
     * True only for a JSON body whose "result" equals "success" ignoring case, e.g.
     * {"result":"SUCCESS"}. A null, non-JSON or keyless body gives false.
     */
    public boolean isSuccessResponse(String response){
        boolean result = false;
        if (response != null){
            try {
                JSONObject jsonResult = new JSONObject(response);
                String resultString = jsonResult.getString("result");
                if (resultString.equalsIgnoreCase("success")){
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void postResults() {
        if (mExecutorService == null) {
            // A single thread, so posting batches run one at a time in submission order.
            mExecutorService = Executors.newSingleThreadExecutor();
        }
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ReportEntity> copy;
                    // Taken under the same lock as putResult and removal, so the snapshot is not
                    // changed mid-copy by other threads.
                    synchronized (PostGameResultHandler.this) {
                        copy = new ArrayList<>(notPostedResultsList);
                    }
                    // iterate over a copy, posted entries are removed from the list
                    for (ReportEntity result : copy) {
                        Log.e("AlvoVanResult", "postResults result data: " + result.mData.get(Keys.REPORT));
                        String sendUrl = result.mUrl;
                        HashMap<String, String> sendData = result.mData;
                        // Blocking network call on the worker thread. A failed or non-success
                        // reply leaves the entry queued for the next postResults call.
                        String responseString = ConnectionManager.performPostTo(sendUrl, sendData);
                        boolean isSuccessResponse = isSuccessResponse(responseString);
                        Log.e("AlvoVanResult", "postResults isSuccessResponse: " + isSuccessResponse);
                        if (isSuccessResponse) {
                            removePostedResultEntity(result);
                        }
                    }
                }
            });
    }

    /**
     * Inner class, so instances are created through a handler instance. It holds the target URL
     * and the form fields, with the report JSON under Keys.REPORT.
     */
    public class ReportEntity {
        @Expose
        private String mUrl;
        @Expose
        private HashMap<String, String> mData;
        public ReportEntity(String url, HashMap<String, String> data) {
            mUrl = url;
            mData = data;

        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o == null) return false;
            if (!(o instanceof ReportEntity)) return false;

            ReportEntity other = (ReportEntity) o;
            String report = null;
            String otherReport = null;
            if (mData != null) {
                report = mData.get(Keys.REPORT);
            }
            if (other.mData != null) {
                otherReport = other.mData.get(Keys.REPORT);
            }
            // Equality compares only the REPORT strings and ignores the URL. An entry without a
            // report equals nothing but itself.
            return otherReport != null && report != null &&
                    otherReport.equals(report);
        }

        @Override
        public int hashCode() {
            return mUrl.hashCode() * mData.hashCode();
        }
    }
}
