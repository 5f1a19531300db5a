package com.alvovan.lib.server;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The news feed: its items, parsed by Gson and kept by NewsCenter.
 */
public class NewsResponse {
    private static final String PUB_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    @Expose public List<New> data;

    /**
     * Sets the item's formattedDate from its pub_date text (now when the text can't be read).
     */
    public void parseData(New aNew) {
        try {
            aNew.formattedDate = new SimpleDateFormat(PUB_DATE_FORMAT, Locale.US).parse(aNew.pub_date);
        } catch (ParseException e) {
            aNew.formattedDate = new Date();
        }
    }

    public static class New {
        @Expose public String url;
        @Expose public String pub_date;
        @Expose public boolean urgent;
        @Expose public Date formattedDate;
    }
}
