package com.amazon.android.apay.commonlibrary.browsinglib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * To ensure there is a dedicated class to listen for redirect, this Activity is used to process incoming
 * intent and relaunch {@link BrowsingActivity} with the incoming data for processing
 */
public class RedirectUriReceiverActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent newRequest = new Intent(this, BrowsingActivity.class);
        newRequest.setData(getIntent().getData());
        // CLEAR_TOP with SINGLE_TOP reuses the existing BrowsingActivity and delivers this data
        // through onNewIntent.
        newRequest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.finish();
        this.startActivity(newRequest);
    }
}
