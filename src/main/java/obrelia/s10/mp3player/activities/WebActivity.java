/*
 * Shows a web page whose address arrives in the launching Intent as the "Extra_URL" extra, and
 * closes at once when that extra is missing. onCreate inflates the layout, binds the web view and
 * progress bar, and takes the toolbar title from an optional "Extra_Title" extra. It then starts
 * the load and attaches the clients. The chrome client feeds loading progress into the bar. The
 * view client hides the bar when the page finishes, and on an error it swaps the web view for an
 * error stub whose refresh button reloads the page. onDestroy unbinds the views, which is why the
 * callbacks check for null fields first.
 */
package obrelia.s10.mp3player.activities;

import io.reactivex.disposables.Disposable;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.StatusBarUtils;

public class WebActivity extends BaseThemedActivity {

  /**
   * ButterKnife.bind in onCreate fills these fields, and unbind in onDestroy sets them back to
   * null.
   */
  @BindView(R.id.web_view) WebView webView;
  @BindView(R.id.web_progress) ProgressBar progressBar;

  private Unbinder unbinder;
  private Disposable subscription;

  // 显示特定网址内容
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This is checked before setContentView, so a launch without a URL never inflates the layout
    // or binds views. onDestroy still runs afterwards, and its null check on unbinder covers this
    // path.
    if (getIntent() == null || !getIntent().hasExtra("Extra_URL")) {
      finish();
      return;
    }

    setContentView(R.layout.activity_web);

    if (ThemeHelper.isLightTheme(this)) {
      StatusBarUtils.applyStatusBarColor(this);
      StatusBarUtils.applyStatusBarInset(this);
    }

    unbinder = ButterKnife.bind(this);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    if (getIntent().hasExtra("Extra_Title")) {
      getSupportActionBar().setTitle(getIntent().getStringExtra("Extra_Title"));
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The maximum is 60, and onPageFinished sets progress to that same value, so the bar reads
    // full just before it is hidden.
    progressBar.setMax(60);
    int accentColor = ThemeHelper.getAccentColor(this);
    com.afollestad.appthemeengine.util.TintHelper.setTintAuto(progressBar, accentColor, false);
    progressBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
    webView.loadUrl(getIntent().getStringExtra("Extra_URL"));
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setBuiltInZoomControls(false);// 是否显示缩放按钮，默认false

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The view can call back after onDestroy has unbound the views and left progressBar null;
        // this guard skips the update in that case.
        if (WebActivity.this.progressBar == null) return;
        // 完成
        WebActivity.this.progressBar.setProgress(60);
        WebActivity.this.progressBar.setVisibility(View.GONE);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        showNetworkError();
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (WebActivity.this.progressBar == null) return;
        WebActivity.this.progressBar.setProgress(newProgress);
      }
    });
  }

  // 网络连接失败时显示网络错误
  private void showNetworkError() {
    // Returns without doing anything once the views have been unbound, because webView is then
    // null.
    if (webView == null) return;
    webView.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    showErrorStub(R.id.network_error, R.id.network_error_stub);
    // Tapping refresh reloads the current page in the web view that was just hidden.
    findViewById(R.id.refresh).setOnClickListener(view -> webView.reload());
  }

  // 显示错误提示
  private void showErrorStub(int viewstubID, int networkErrorId) {
    // Does nothing if the view under either id is already shown, so repeated error callbacks leave
    // the current error view in place. Otherwise it makes the stub visible, which inflates its
    // layout.
    ViewStub stub = (ViewStub) findViewById(viewstubID);
    if (stub != null && stub.isShown()) return;
    View networkError = findViewById(networkErrorId);
    if (networkError != null && networkError.isShown()) return;
    if (stub != null) stub.setVisibility(View.VISIBLE);
  }


  @Override
  public void onStart() {
    super.onStart();
    // Records a page view with a fixed label each time the activity becomes visible.
    Analytics2.trackPageView(this, "订阅详情界面");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow enabled in onCreate closes this activity rather than navigating to a parent
    // screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    // unbinder is null when onCreate returned early for a missing URL. It is cleared after use so
    // that a second call cannot reach the already-cleared binding.
    if (unbinder != null) {
      unbinder.unbind();
      unbinder = null;
    }
    if (subscription != null && !subscription.isDisposed()) {
      subscription.dispose();
    }
    super.onDestroy();
  }
}
