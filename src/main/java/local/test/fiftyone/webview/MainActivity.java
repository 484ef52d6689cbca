/*
 * Runs the app inside a single full-screen WebView that loads pages from a fixed virtual https
 * host. The shell and packaged assets serve the entry HTML and scripts, and other requests go
 * through the live-stream, cache and cover interceptors in that order. onCreate starts the
 * helpers, picks an entry page from the engine's Chrome major version, installs the clients and
 * bridges, loads the start URL and schedules an update check. Lifecycle callbacks pass pause,
 * resume, memory trims and update events to those helpers. A renderer crash tears down the
 * WebView, then either recreates the activity or finishes it after repeated crashes.
 */
package local.test.fiftyone.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
  /**
   * Every request to this host gets a response from shouldInterceptRequest, with a 404 for unknown
   * paths, so none of them reaches the network.
   */
  private static final String APP_HOST = "appassets.androidplatform.net";
  private static final String START_URL = "https://" + APP_HOST + "/index.html";

  /**
   * Returned as the default video poster. A new ARGB_8888 bitmap starts fully transparent, so this
   * replaces the platform's default poster image.
   */
  private static final Bitmap TRANSPARENT_VIDEO_POSTER =
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

  /**
   * Carries the delayed update check, bridge calls and post-crash recreate on the main thread.
   * onDestroy clears everything pending on it.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Static so crash history survives recreate(), which builds a new activity instance. An instance
   * field would reset on each restart and the breaker would never trip.
   */
  private static final RendererFailures rendererFailures
    = new RendererFailures();

  private FrameLayout root;
  private WebView webView;
  private Shell shell;
  private UpdateFlow updates;
  private CoverInterceptor coverInterceptor;
  private CosCacheInterceptor cosInterceptor;
  private LiveStreamInterceptor liveInterceptor;
  private BrandEntry entries;

  /**
   * Non-null while fullscreen video is showing. The next three fields hold what closeCustomVideo
   * restores.
   */
  private View customVideoView;
  private WebChromeClient.CustomViewCallback customVideoDone;
  private int previousOrientation;
  private int previousFlags;

  /**
   * Appends versionName and a channel tag to the engine's default agent. For example, version 2.3
   * adds " FiftyOneAndroid/2.3 (channel/51-app)". If the package lookup fails, the default agent
   * is returned unchanged.
   */
  private String clientAgent(String base) {
    try {
      String version = getPackageManager()
        .getPackageInfo(getPackageName(), 0).versionName;
      return base + " FiftyOneAndroid/" + version + " (channel/51-app)";
    } catch (PackageManager.NameNotFoundException exception) {
      return base;
    }
  }

  @Override
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    entries = new BrandEntry(this);
    InstallSource.init(this);
    UpgradeEvents.onLaunch(this);
    RemotePolicy.init(this);
    Health.init(this);
    // The probe is handed to RemotePolicy.executor instead of running inline on the main thread.
    RemotePolicy.executor.execute(() -> RemotePolicy.probeAll(false));
    updates = new UpdateFlow(this);

    TlsCompat.installAndPrewarm(this);

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(0xFF0D0D10);
    window.setNavigationBarColor(0xFF0D0D10);

    root = new FrameLayout(this);
    root.setBackgroundColor(0xFF000000);

    webView = new WebView(this);
    webView.setBackgroundColor(0xFF0D0D10);
    // setForceDarkAllowed exists only from API 29 (Q).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      webView.setForceDarkAllowed(false);
    }
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    root.addView(
      webView,
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
    );

    setContentView(root);

    // On API 35 and later, apps targeting it are laid out edge to edge. The root pads itself by
    // the system-bar and cutout insets so the page stays clear of them, and it returns the insets
    // unconsumed.
    if (Build.VERSION.SDK_INT >= 35) {
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets safe = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
        );
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
      });
    }

    // API 33+ routes back gestures through this dispatcher. Older versions reach the same handler
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        this::handleBackNavigation
      );
    }

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    // File and content URLs are off; local pages come only through the virtual host.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    // With these on, window.open and target=_blank reach onCreateWindow, which sends them outside
    // the app.
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    // The version is parsed from the original agent, before clientAgent changes it.
    String base = settings.getUserAgentString();
    settings.setUserAgentString(clientAgent(base));
    Matcher chrome = Pattern.compile("Chrome/(\\d+)").matcher(base);
    // A missing Chrome token gives 0, which selects compat.html. Chrome/60 gives compat.html,
    // Chrome/80 gives hot-compat.html with compatMode true, and Chrome/120 gives start.html.
    int chromeVersion = chrome.find() ? Integer.parseInt(chrome.group(1)) : 0;
    // Chrome 64..85 gets the hot-compat entry; older engines get the plain compat page.
    boolean compatMode = chromeVersion >= 64
      && chromeVersion < 86;
    String entryPage = chromeVersion < 64
      ? "compat.html"
      : compatMode
        ? "hot-compat.html"
        : "start.html";
    coverInterceptor = new CoverInterceptor(this);
    cosInterceptor = new CosCacheInterceptor(this, compatMode);
    liveInterceptor = new LiveStreamInterceptor();
    shell = new Shell(this, webView, cosInterceptor, coverInterceptor,
      updates);
    // Two script bridges: __51WebPay exposes only PayBridge.openExternal, and __51HotCache exposes
    // the cache interceptor's bridge object.
    webView.addJavascriptInterface(new PayBridge(), "__51WebPay");
    webView.addJavascriptInterface(cosInterceptor.bridge(), "__51HotCache");

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean onRenderProcessGone(
        WebView view,
        RenderProcessGoneDetail detail
      ) {
        return handleRenderGone(view);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(
        WebView view,
        WebResourceRequest request
      ) {
        Uri uri = request.getUrl();
        if (uri == null) return null;

        String host = uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Virtual-host requests are answered entirely here. A path is served only for plain https
        // with no explicit port or user info; the entry HTML only as a main-frame load, and
        // scripts only as subresources. Anything else falls to the 404 below.
        if (APP_HOST.equals(host)) {
          boolean secure = "https".equals(uri.getScheme())
            && uri.getPort() == -1 && uri.getUserInfo() == null;
          try {
            // The main-frame index is swapped for the version-chosen entry, or for compat.html
            // whenever shell.bundled is set.
            if (secure && "/index.html".equals(path)
                && request.isForMainFrame())
              return new WebResourceResponse("text/html", "UTF-8",
                shell.entry(shell.bundled ? "compat.html" : entryPage));
            if (secure && "/client-routing.js".equals(path)
                && !request.isForMainFrame()) {
              return new WebResourceResponse(
                "application/javascript",
                "UTF-8",
                getAssets().open("client-routing.js")
              );
            }
            if (secure && "/startup.js".equals(path)
                && !request.isForMainFrame())
              return new WebResourceResponse("application/javascript", "UTF-8",
                shell.startup());
            if (secure && "/pay-bridge.js".equals(path)
                && !request.isForMainFrame()) {
              return new WebResourceResponse(
                "application/javascript",
                "UTF-8",
                getAssets().open("pay-bridge.js")
              );
            }
            if (secure && "/hot-boot.js".equals(path)
                && !request.isForMainFrame()) {
              return new WebResourceResponse(
                "application/javascript",
                "UTF-8",
                getAssets().open("hot-boot.js")
              );
            }
            if (secure && "/hot-transpiler.js".equals(path)
                && !request.isForMainFrame()) {
              return new WebResourceResponse(
                "application/javascript",
                "UTF-8",
                getAssets().open("hot-transpiler.js")
              );
            }
          } catch (IOException exception) {
            // An asset that fails to open becomes a 404 instead of an exception escaping the
            // callback.
            return new WebResourceResponse(
              "text/plain",
              "UTF-8",
              404,
              "Missing asset",
              null,
              null
            );
          }
          return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not Found",
            null,
            null
          );
        }

        // Off-host requests try the live, cache and cover interceptors in turn, and the first
        // non-null response wins. A null from the last one lets the WebView load the URL itself.
        WebResourceResponse live = liveInterceptor.maybeIntercept(request);
        if (live != null) return live;

        WebResourceResponse response = cosInterceptor.maybeIntercept(
          uri,
          request.getMethod()
        );
        if (response != null) return response;

        return coverInterceptor.maybeIntercept(uri, request.getMethod());
      }

      @Override
      public boolean shouldOverrideUrlLoading(
        WebView view,
        WebResourceRequest request
      ) {
        Uri uri = request.getUrl();
        if (uri == null) return false;

        // Lowercased so an uppercase scheme compares equal.
        String scheme = uri.getScheme() == null
          ? ""
          : uri.getScheme().toLowerCase();
        // Returning false keeps the load inside the WebView. That happens only for the virtual
        // host and for http/https subframes; every other main-frame navigation goes to
        // openExternalUrl and is cancelled.
        if ("https".equals(scheme)
            && APP_HOST.equalsIgnoreCase(uri.getHost())) return false;

        if (!request.isForMainFrame()
            && ("https".equals(scheme) || "http".equals(scheme))) {
          return false;
        }

        openExternalUrl(uri.toString());
        return true;
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onCreateWindow(
        WebView view,
        boolean dialog,
        boolean gesture,
        Message message
      ) {
        // This view is never attached to a layout. Its first navigation is sent to openExternalUrl
        // and the view destroyed, so popups open outside the app.
        WebView tempView = new WebView(MainActivity.this);
        tempView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean onRenderProcessGone(
            WebView failed,
            RenderProcessGoneDetail detail
          ) {
            // Destroying the dead popup and returning true marks the crash handled, so it does not
            // take down the app.
            failed.destroy();
            return true;
          }

          @Override
          public boolean shouldOverrideUrlLoading(
            WebView temp,
            WebResourceRequest request
          ) {
            if (request != null && request.getUrl() != null) {
              openExternalUrl(request.getUrl().toString());
            }
            temp.destroy();
            return true;
          }
        });
        ((WebView.WebViewTransport) message.obj).setWebView(tempView);
        message.sendToTarget();
        return true;
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one fullscreen view at a time; a second request is declined by reporting it hidden
        // at once.
        if (customVideoView != null) {
          callback.onCustomViewHidden();
          return;
        }

        // Saved before switching to immersive sensor orientation so closeCustomVideo can restore
        // them.
        previousOrientation = getRequestedOrientation();
        previousFlags = getWindow().getDecorView().getSystemUiVisibility();
        getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        customVideoView = view;
        customVideoDone = callback;
        // The WebView is hidden, not removed, and the video view is laid over it in the root.
        webView.setVisibility(View.GONE);
        root.addView(
          customVideoView,
          new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
        );
      }

      @Override
      public void onHideCustomView() {
        closeCustomVideo();
      }

      @Override
      public Bitmap getDefaultVideoPoster() {
        return TRANSPARENT_VIDEO_POSTER;
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage message) {
        // Returning true marks every page console message as handled, which suppresses the
        // WebView's own logging of it.
        return true;
      }

      @Override
      public boolean onJsPrompt(
        WebView view,
        String url,
        String message,
        String defaultValue,
        JsPromptResult result
      ) {
        // prompt() serves as a native channel. Only messages starting with 51-native/ are taken;
        // others return false so the normal prompt dialog runs.
        if (message == null || !message.startsWith("51-native/"))
          return false;
        // Answers only the main WebView, and only while both the calling URL and the view's
        // current URL pass localEntry. Otherwise cancel makes the page's prompt() return null.
        if (view != webView || !localEntry(url) || !localEntry(view.getUrl())) {
          result.cancel();
          return true;
        }
        if ("51-native/info".equals(message)) {
          result.confirm(InstallSource.info);
        } else if ("51-native/entries".equals(message)) {
          result.confirm(entries.list());
        } else if ("51-native/select".equals(message)) {
          // select takes its argument from the prompt's default value and answers "ok" or
          // "failed". Unknown commands are cancelled.
          result.confirm(entries.select(defaultValue) ? "ok" : "failed");
        } else {
          result.cancel();
        }
        return true;
      }
    });

    webView.loadUrl(START_URL);

    // An apk-updates launch runs an explicit check after 300 ms; a normal launch waits 3500 ms.
    // The lambda re-checks liveness because it may fire after finish.
    boolean explicitCheck = "apk-updates".equals(getIntent().getAction());
    mainHandler.postDelayed(
      () -> {
        if (!isDestroyed() && !isFinishing()) updates.check(explicitCheck);
      },
      explicitCheck ? 300L : 3500L
    );
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The same action on an already-running instance checks at once.
    if ("apk-updates".equals(intent.getAction())) updates.check(true);
  }

  /**
   * Back is consumed in layers. An open video closes first. With no WebView (after a renderer
   * crash) the activity finishes. Otherwise the script exits document fullscreen, then asks the
   * page hook, then closes an open dialog; history or the shell menu is used only when all three
   * decline.
   */
  private void handleBackNavigation() {
    if (customVideoView != null) {
      closeCustomVideo();
      return;
    }
    if (webView == null) {
      finish();
      return;
    }
    String script = "(function(){"
      + "if(document.fullscreenElement){document.exitFullscreen();return true}"
      + "if(typeof window.__FIFTYONE_HANDLE_BACK__==='function'"
      + "&&window.__FIFTYONE_HANDLE_BACK__())return true;"
      + "var d=document.querySelector('dialog[open]');"
      + "if(d&&d.close){d.close();return true}"
      + "return false"
      + "})()";
    webView.evaluateJavascript(
      script,
      result -> {
        // evaluateJavascript delivers JSON text, so a handled back arrives as "true". webView may
        // have been cleared by a crash before this runs.
        if (webView == null || isFinishing() || "true".equals(result)) return;
        if (webView.canGoBack()) webView.goBack(); else shell.menu();
      }
    );
  }

  @Override
  public void onBackPressed() {
    handleBackNavigation();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivationJob.onForeground(getApplicationContext());
    if (webView != null) {
      webView.onResume();
      shell.resume();
      // Synthetic focus and visibilitychange events let page listeners react to returning to the
      // foreground. Errors stay inside the script.
      webView.evaluateJavascript(
        "try{window.dispatchEvent(new Event('focus'));"
          + "document.dispatchEvent(new Event('visibilitychange'));}"
          + "catch(e){}",
        null
      );
    }
  }

  @Override
  protected void onPause() {
    if (webView != null) {
      // The shell pauses before the WebView, the reverse of the order in onResume.
      shell.pause();
      webView.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onStop() {
    // stopped and resumed take elapsedRealtime, a monotonic clock that wall-clock changes do not
    // shift.
    updates.stopped(SystemClock.elapsedRealtime());
    super.onStop();
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused && updates != null) {
      updates.resumed(SystemClock.elapsedRealtime());
    }
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Trimming starts at RUNNING_LOW, and the flag is true from RUNNING_CRITICAL up. For example,
    // level 20 (UI_HIDDEN) passes true, while onLowMemory always passes true.
    if (coverInterceptor != null && level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
      coverInterceptor.trim(level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (coverInterceptor != null) coverInterceptor.trim(true);
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] results
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // An empty result array, as from a cancelled dialog, or a denial leaves toggle uncalled.
    if (requestCode == 512
        && results.length > 0
        && results[0] == PackageManager.PERMISSION_GRANTED) {
      updates.toggle();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Short-circuit keeps canRequestPackageInstalls, which needs API 26 (O), from running on older
    // versions. Install resumes only once unknown-source installs are allowed.
    if (requestCode == 513
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && getPackageManager().canRequestPackageInstalls()) {
      updates.install();
    }
  }

  private void closeCustomVideo() {
    // Returns at once with no video showing, so back, onHideCustomView and onDestroy may all call
    // it. The callback is cleared after firing so it runs only once.
    if (customVideoView == null) return;

    root.removeView(customVideoView);
    customVideoView = null;
    setRequestedOrientation(previousOrientation);
    getWindow().getDecorView().setSystemUiVisibility(previousFlags);
    webView.setVisibility(View.VISIBLE);
    if (customVideoDone != null) {
      customVideoDone.onCustomViewHidden();
      customVideoDone = null;
    }
  }

  /**
   * Routes a link outside the WebView. http/https links off the virtual host open in an external
   * handler, the listed app schemes open their apps, and other schemes are dropped. Any exception,
   * including a missing http handler, shows a short toast.
   */
  public void openExternalUrl(String raw) {
    if (raw == null || raw.trim().isEmpty()) return;
    try {
      String value = raw.trim();
      if (value.startsWith("intent://")) {
        Intent intent = Intent.parseUri(value, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With component and selector cleared, the parsed intent resolves only by action and data
        // among browsable activities, not to a class named in the URI.
        intent.setComponent(null);
        intent.setSelector(null);
        try {
          startActivity(intent);
          return;
        } catch (ActivityNotFoundException exception) {
          String fallback = intent.getStringExtra(
            "browser_fallback_url"
          );
          if (fallback != null && !fallback.isEmpty()) {
            openExternalUrl(fallback);
            return;
          }
        }
      }

      Uri uri = Uri.parse(value);
      String scheme = uri.getScheme() == null
        ? ""
        : uri.getScheme().toLowerCase();
      // Each of these four schemes is launched as ACTION_VIEW, with a toast when no app handles
      // it.
      if ("alipays".equals(scheme)
          || "alipayqr".equals(scheme)
          || "weixin".equals(scheme)
          || "wechat".equals(scheme)) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException missing) {
          Toast.makeText(
            this,
            "\u672a\u68c0\u6d4b\u5230\u5bf9\u5e94\u652f\u4ed8\u5ba2\u6237\u7aef\uff0c\u8bf7\u5148\u5b89\u88c5\u652f\u4ed8\u5b9d\u6216\u5fae\u4fe1",
            Toast.LENGTH_SHORT
          ).show();
        }
        return;
      }
      // Virtual-host links are never handed out.
      if (("http".equals(scheme) || "https".equals(scheme))
          && !APP_HOST.equalsIgnoreCase(uri.getHost())) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
      }
    } catch (Exception exception) {
      Toast.makeText(this, "\u65e0\u6cd5\u6253\u5f00\u5916\u90e8\u94fe\u63a5", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onDestroy() {
    // Pending callbacks go first so a delayed update check or recreate cannot run against a
    // destroyed activity. The WebView is detached before it is destroyed.
    mainHandler.removeCallbacksAndMessages(null);
    if (shell != null) shell.close();
    closeCustomVideo();
    if (webView != null) {
      root.removeView(webView);
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  private boolean handleRenderGone(WebView failed) {
    // Only the main view counts; a stale view's crash is just marked handled.
    if (failed != webView) return true;

    Health.add("renderer", 1L);
    Health.persist(false);
    if (shell != null) shell.close();
    // The cache is rolled back only when rejectResources() returns false.
    if (cosInterceptor != null && !cosInterceptor.rejectResources()) {
      cosInterceptor.rollback();
    }
    if (customVideoView != null) root.removeView(customVideoView);
    customVideoView = null;
    customVideoDone = null;
    // Nulled before destroy so queued callbacks (back handling, bridges) see no WebView.
    webView = null;
    root.removeView(failed);
    failed.destroy();

    // A third death within 15 s finishes the activity; otherwise a posted recreate rebuilds it,
    // since recreating inside this callback would run before it returns. Returning true keeps the
    // app process alive.
    boolean stop = rendererFailures.shouldStop(SystemClock.elapsedRealtime());
    Log.w("51Render", "Renderer gone; stop=" + stop);
    if (stop) {
      Toast.makeText(
        this,
        "\u9875\u9762\u7ec4\u4ef6\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5e94\u7528",
        Toast.LENGTH_LONG
      ).show();
      finish();
    } else {
      // Recreate once the current callback has returned.
      mainHandler.post(() -> {
        if (!isFinishing() && !isDestroyed()) recreate();
      });
    }
    return true;
  }

  /** Bounded repeated-renderer-death circuit breaker. */
  static final class RendererFailures {
    /**
     * -1 marks an empty slot; elapsedRealtime is never negative.
     */
    private long older = -1;
    private long newer = -1;

    /** True when the current death is the third within 15 seconds. */
    boolean shouldStop(long now) {
      // Deaths at 0, 5000 and 12000 ms: the first two see older == -1 and return false, and the
      // third sees 12000 - 0 < 15000 and returns true. At 0, 10000 and 20000 ms, the third sees
      // 20000 and returns false.
      boolean stop = older >= 0 && now - older < 15_000;
      older = newer;
      newer = now;
      return stop;
    }
  }

  private static boolean localEntry(String raw) {
    if (raw == null) return false;
    Uri uri = Uri.parse(raw);
    // Compares the encoded authority, so a port or user info fails to match. Query and fragment
    // are ignored, and matching is case-sensitive.
    return "https".equals(uri.getScheme()) && APP_HOST.equals(uri.getEncodedAuthority())
        && "/index.html".equals(uri.getEncodedPath());
  }

  /**
   * Bridge methods run on a WebView background thread, so openExternal posts to the main handler
   * before touching the activity.
   */
  public final class PayBridge {
    @JavascriptInterface
    public void openExternal(String url) {
      // Null and empty URLs are dropped before anything is posted.
      if (url == null || url.isEmpty()) return;
      mainHandler.post(() -> openExternalUrl(url));
    }
  }
}
