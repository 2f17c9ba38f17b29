/*
 * Shows the privacy policy page in a WebView, and shows an offline panel with a refresh button in
 * place of the page when no network is available. loadPolicy checks connectivity, then configures
 * the WebView and loads the page when online, and on every call wires the refresh button back to
 * itself. updateNetworkState shows or hides the offline panel and progress bar to match the
 * current connection. The activity passes pause and resume on to the WebView, and clears and
 * destroys it on exit.
 */
package rollup.em1906app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rollup.em1906app.R;
import rollup.em1906app.permission.PermissionRequester;
import rollup.em1906app.permission.SdkPermissionRequester;
import rollup.em1906app.permission.result.PermissionResultCallback;
import rollup.em1906app.permission.result.PermissionResultHandler;
import rollup.em1906app.util.DeviceInfo;

public class PrivacyPolicyActivity extends AppCompatActivity implements View.OnClickListener{
    private String tag = PrivacyPolicyActivity.class.getSimpleName();
    PermissionRequester permissionRequester = SdkPermissionRequester.getInstance();
    PermissionResultCallback permissionHelper = PermissionResultHandler.getInstance();
    private WebView webView = null;
    private Button backButton = null;
    private TextView titleView = null;
    private ProgressBar progressBar = null;
    private Button refreshButton = null;
    private TextView refreshText = null;
    private RelativeLayout networkLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware acceleration is turned on for the window before the layout is set, so the
        // WebView draws with it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_web);

        webView = (WebView)findViewById(R.id.webview);
        titleView = (TextView)findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.privacy));
        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        progressBar = (ProgressBar)findViewById(R.id.progressbar1);
        refreshButton = (Button)findViewById(R.id.btn_refresh);
        refreshText = (TextView)findViewById(R.id.tv_refresh);
        networkLayout = (RelativeLayout) findViewById(R.id.clt_network);
        // Loads straight away; the permission result below can start the same load again.
        loadPolicy();
    }

    /**
     * 获取权限结果
     *
     * @param requestCode requestCode
     * @param permissions 权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A true result from the shared handler reloads the policy; any other result closes the
        // screen.
        if(permissionHelper.handleResult(this, permissions, grantResults)){
            loadPolicy();
        }else{
            finish();
        }
    }
    /**
     * The WebView settings and progress client are applied only on the online path. The refresh
     * listener is set on both paths so a later tap can load the page the same way.
     */
    private void loadPolicy(){
        // Both branches call updateNetworkState: it hides the offline panel when connected, and
        // when not it shows the panel and hides the progress bar.
        if(DeviceInfo.isNetworkAvailable(this)) {
            updateNetworkState();
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The progress bar stays visible and tracks the percentage until the page
                    // reports 100, then it is hidden.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            });
            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setAppCacheEnabled(true);
            // Cached content is used whenever a copy exists, even if stale; the network is used
            // only when nothing is cached.
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSetting.setSupportZoom(true);
            webSetting.setUseWideViewPort(true);
            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSetting.setDisplayZoomControls(true);
            webSetting.setDefaultFontSize(12);
            webView.loadUrl("https://dl.vendor.example/app/privacy_policy_home2");
        }else{
            updateNetworkState();
        }
        // Each call replaces the previous listener, so repeated loads never stack handlers.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DeviceInfo.isNetworkAvailable(PrivacyPolicyActivity.this)) {
                    updateNetworkState();
                    // loadPolicy checks the network again and reapplies the WebView settings
                    // before it loads.
                    loadPolicy();
                }else{
                    updateNetworkState();
                }
            }
        });
    }
    // update network status.
    private void updateNetworkState() {
        if(DeviceInfo.isNetworkAvailable(this)) {
            refreshButton.setVisibility(View.GONE);
            refreshText.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
        }else{
            refreshButton.setVisibility(View.VISIBLE);
            refreshText.setVisibility(View.VISIBLE);
            networkLayout.setVisibility(View.VISIBLE);

            // Hidden offline so a half-finished progress bar does not stay on screen over the
            // offline panel.
            progressBar.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView resumes after the activity and pauses before it (below), following the
        // lifecycle order.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    /**
     * 返回键：网页可后退时先后退
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack(); //返回上个页面
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The cache, including disk files, the history and the form data are cleared before
        // destroy, because the WebView must not be used after it is destroyed.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back button uses this listener; it closes the screen at once, without stepping
        // back through web history as the system back key does.
        if (id == R.id.btn_back) {
            this.finish();
        }
    }
}
