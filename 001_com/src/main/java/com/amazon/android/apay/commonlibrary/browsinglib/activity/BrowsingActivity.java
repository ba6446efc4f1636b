/*
 * Hosts one browser-based payment step and turns its outcome into an activity result. onCreate
 * restores the BrowsingRequest from the launch extras or from the saved bundle. The first onResume
 * schedules launchBrowser after a short delay and marks the request as launched. When the user
 * comes back from the browser, a later onResume finishes with RESULT_OK if the intent now carries
 * redirect data. If no new intent arrived, it finishes with a canceled error instead. The request
 * object is the state shared across these callbacks, and onSaveInstanceState stores it under the
 * same key that restoreState reads.
 */
package com.amazon.android.apay.commonlibrary.browsinglib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amazon.android.apay.commonlibrary.R;
import com.amazon.android.apay.commonlibrary.browsinglib.browsing.BrowsingLauncher;
import com.amazon.android.apay.commonlibrary.browsinglib.model.BrowsingRequest;
import com.amazon.android.apay.commonlibrary.commonlib.exception.ApayUncaughtExceptionHandler;
import com.amazon.android.apay.commonlibrary.commonlib.utils.InstrumentUtil;
import com.amazon.android.apay.commonlibrary.interfaces.model.AmazonPayError;

public class BrowsingActivity extends AppCompatActivity
{
    /**
     * Installed as the process-wide default handler in onCreate; onDestroy clears its context and
     * drops the reference.
     */
    public ApayUncaughtExceptionHandler uncaughtExceptionHandler;

    public BrowsingRequest request;

    /**
     * Delay in milliseconds between the first onResume and the run of launchBrowser on the main
     * looper.
     */
    public static final Integer LAUNCH_DELAY_MS = 100;

    /**
     * If the activity is being initialized for the first time then it is null.
     * Use the bundle when recreating the activity after it has been previously destroyed
     *
     * @param savedInstanceState bundle containing the state previously saved
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The handler must exist before restoreState runs, because restoreState calls
        // setStitchingId on it.
        uncaughtExceptionHandler = new ApayUncaughtExceptionHandler(this, "UNKNOWN");
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        setContentView(R.layout.browsing_activity);

        if (savedInstanceState == null)
        {
            // On a fresh launch the request comes from the intent extras, so the caller must put
            // it there under the key BrowsingActivityRequest.
            restoreState(getIntent().getExtras());
        }
        else
        {
            restoreState(savedInstanceState);
        }
        if (request == null)
        {
            // Nothing to browse for, e.g. relaunched by a redirect after the original screen is gone
            finish();
            return;
        }

        InstrumentUtil.addMetricEvent("OnCreateCalled", "BrowsingActivity", request.getStitchingId());
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Android calls onResume after onNewIntent, and setIntent makes this redirect intent the
        // one that onResume reads with getIntent.
        setIntent(intent);
        // With this flag set, a resume without redirect data is not treated as a cancel.
        request.setIsNewIntentCalled(true);
        InstrumentUtil.addMetricEvent("OnNewIntentCalled", "BrowsingActivity", request.getStitchingId());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is set right after posting, so later resumes take the else branch even before
        // launchBrowser has run.
        if (!request.isBrowserLaunched())
        {
            InstrumentUtil.addMetricEvent("BrowsingInitiated", "BrowsingActivity", request.getStitchingId());
            new Handler(Looper.getMainLooper()).postDelayed(this::launchBrowser, LAUNCH_DELAY_MS);
            request.setIsBrowserLaunched(true);
        }
        else
        {
            final Intent intent = getIntent();
            Uri intentData = intent.getData();
            if (intentData != null)
            {
                InstrumentUtil.addMetricEvent("BrowserRedirectSuccess", "BrowsingActivity", request.getStitchingId());
                // The redirect Uri is copied into the SUCCESS extra of the same intent that is
                // returned as the result.
                intent.putExtra("SUCCESS", getIntent().getData());
                finishWithResult(intent, RESULT_OK);
            }
            else if (!request.isNewIntentCalled())
            {
                InstrumentUtil.addMetricEvent("BrowsingCanceled", "BrowsingActivity", request.getStitchingId());
                // Back from the browser without a redirect: treat the transaction as canceled by the user
                runOnUiThread(this::cancelTransaction);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stored under the key that restoreState reads back when the activity is recreated.
        outState.putParcelable("BrowsingActivityRequest", request);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        // request can be null here when onCreate finished early, which is why it is checked before
        // reading the stitching id.
        InstrumentUtil.addMetricEvent("OnDestroyCalled", "BrowsingActivity", request == null ? null : request.getStitchingId());
        uncaughtExceptionHandler.setContext(null);
        uncaughtExceptionHandler = null;
        super.onDestroy();
    }

    private void launchBrowser()
    {
        try
        {
            BrowsingLauncher.openUrl(request, this);
            InstrumentUtil.addMetricEvent("OpenUrlSuccess", "BrowsingActivity", request.getStitchingId());
        }
        catch(AmazonPayError error)
        {
            // A launch failure ends the activity at once with RESULT_CANCELED and the error in the
            // ERROR extra.
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putParcelable("ERROR", error);
            finishWithResult(intent.putExtras(bundle), RESULT_CANCELED);
        }
    }

    private void cancelTransaction()
    {
        // The loading text changes before the activity finishes with a PAYMENT_ERROR and
        // RESULT_CANCELED.
        final TextView loadingText = findViewById(R.id.loading_text);
        loadingText.setText(R.string.canceling_your_amazon_pay_transaction);
        final AmazonPayError error = new AmazonPayError("PAYMENT_ERROR", "Operation Canceled by User");
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("ERROR", error);
        finishWithResult(intent.putExtras(bundle), RESULT_CANCELED);
    }

    public final void finishWithResult(Intent intent, Integer resultCode)
    {
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Restore the activity.
     *
     * @param bundle bundle to restore state from
     */
    public final void restoreState(Bundle bundle)
    {
        // A null bundle leaves request unchanged, which on a first creation means null, and
        // onCreate then finishes.
        if (bundle != null)
        {
            request = bundle.getParcelable("BrowsingActivityRequest");
        }
        if (request == null)
        {
            return;
        }
        uncaughtExceptionHandler.setStitchingId(request.getStitchingId());
        InstrumentUtil.addMetricEvent("ExtractStateSuccess", "BrowsingActivity", request.getStitchingId());
    }
}
