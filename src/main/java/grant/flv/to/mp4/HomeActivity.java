package grant.flv.to.mp4;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import grant.flv.to.mp4.cache.ConversionPosition;
import grant.flv.to.mp4.cache.HomeActivityContext;
import grant.flv.to.mp4.fragment.BatchConverterFragment;
import grant.flv.to.mp4.fragment.ConversionsFragment;
import grant.flv.to.mp4.fragment.FileListFragment;
import grant.flv.to.mp4.revenue.Revenue;
import grant.flv.to.mp4.revenue.StartApp;

/**
 * The launcher: shows the file list first, and the batch converter and the conversions on their
 * buttons. The search field filters the file list, and the StartApp banner sits below.
 */
public class HomeActivity extends Activity {

    /**
     * The same instance is reused by the Files button, the search field and the view intent, so
     * the list and its filter are kept when coming back to it.
     */
    FileListFragment fileListFragment = new FileListFragment();
    Revenue.AdHandler adHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeActivityContext.instance().activity = this;
        setContentView(R.layout.activity_home);

        findViewById(R.id.files).setOnClickListener(v -> showFragment(fileListFragment));
        // The batch screen gets a new fragment on each tap, so what it held before is not kept.
        findViewById(R.id.batch).setOnClickListener(v -> showFragment(new BatchConverterFragment()));
        findViewById(R.id.conversions).setOnClickListener(v -> openConversions());

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The file list has no view while another screen is shown; the typed text is then
                // not applied, not even on return.
                if (fileListFragment.getView() != null) {
                    fileListFragment.filterFileList(s.toString());
                }
            }
        });

        // createBannerAd, called by initialize, reads the revenue, so it is set first.
        StartApp startApp = new StartApp(this, (LinearLayout) findViewById(R.id.banner));
        startApp.setRevenue(new Revenue());
        adHandler = startApp.initialize();

        Intent intent = getIntent();
        if (intent.hasExtra("CONVERTER")) {
            // Sent by ConversionService's notifications; "ID" names the conversion to scroll to.
            if (intent.hasExtra("ID")) {
                ConversionPosition.instance().position = intent.getIntExtra("ID", -1);
            }
            openConversions();
        } else {
            showFragment(fileListFragment);
            final Uri uri = intent.getData();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null) {
                // The fragment's view is made once onCreate has returned, so the file waits for it.
                new Handler().post(() -> fileListFragment.handleContent(uri));
            }
        }
    }

    /**
     * Replace drops whatever fragment the container held, so only one screen is live at a time.
     */
    void showFragment(Fragment fragment) {
        // Allowing state loss lets the delayed openConversions of the fragments run while paused.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    public void openConversions() {
        showFragment(new ConversionsFragment());
    }

    @Override
    protected void onStart() {
        super.onStart();
        adHandler.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHandler.onResume();
    }

    @Override
    protected void onPause() {
        // The ad handler is paused and stopped before the activity, the reverse of the order used
        // in onStart and onResume.
        adHandler.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        adHandler.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        adHandler.onDestroy();
        // A newer HomeActivity may have registered itself meanwhile; only this activity's own
        // entry is cleared.
        if (HomeActivityContext.instance().activity == this) {
            HomeActivityContext.instance().activity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        adHandler.onBackPressed();
        super.onBackPressed();
    }
}
