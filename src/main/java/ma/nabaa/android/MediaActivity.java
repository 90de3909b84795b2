/*
 * Shows one news image or video inside a restricted WebView. onCreate checks the https URL from
 * the launching intent, builds a right-to-left layout, and loads a generated HTML page. Images get
 * an img tag with JavaScript off. YouTube and Vimeo links get an iframe, direct mp4 or webm links
 * get a video tag, and any other link closes the screen. The lifecycle methods pause media, handle
 * back and tear down the WebView, while openInYouTube hands a link to the YouTube app or a
 * browser.
 */
package ma.nabaa.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ads.PageChromeClient;

import java.net.URI;

import app.ads.ActionClickListener;
import app.ads.ActivityClickListener;
import app.ads.BackInvokeCallback;
import app.ads.ContentUtils;
import app.ads.InsetsListener;
import app.ads.OfflineStore;
import app.ads.PageLoadClient;

public final class MediaActivity extends Activity {
 /**
  * Views are kept in fields because the lifecycle methods and hideCustomView use them after
  * onCreate; hideCustomView clears customView and customViewCallback together, and the back
  * callback is kept so onDestroy can unregister it.
  */
 public WebView webView; public LinearLayout rootLayout; public View customView; public WebChromeClient.CustomViewCallback customViewCallback; public ProgressBar progressBar; public BackInvokeCallback backInvokedCallback;
 /**
  * The URL check runs before any view is built, so a missing or non-https link ends the screen
  * with nothing drawn; kind and title may be null, and a null kind takes the video path.
  */
 @Override public final void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); String url = getIntent().getStringExtra("url"); String kind = getIntent().getStringExtra("kind"); String title = getIntent().getStringExtra("title"); if (!OfflineStore.isSafeHttpsUrl(url)) { finish(); return; }
  rootLayout = new LinearLayout(this); rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); rootLayout.setOrientation(LinearLayout.VERTICAL); rootLayout.setBackgroundColor(0xFF101824); rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(2));
  LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(12), dp(10), dp(12), dp(10)); TextView brand = createTextView("المنصة TV", 20, 0xFFFFFFFF); bar.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); TextView close = createTextView("إغلاق ×", 13, 0xFFDCE1EB); close.setPadding(dp(16), dp(10), dp(16), dp(10)); close.setContentDescription("إغلاق المشاهدة"); close.setOnClickListener(new ActionClickListener(this, 0)); bar.addView(close); rootLayout.addView(bar);
  if (title != null && !title.isEmpty()) { TextView summary = createTextView(title, 16, 0xFFFFFFFF); summary.setPadding(dp(20), dp(12), dp(20), dp(16)); summary.setMaxLines(4); rootLayout.addView(summary); }
  progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setIndeterminate(true); rootLayout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));
  // The WebView may not read file or content URLs and rejects third-party cookies and http
  // subresources. Playback may start without a tap so embedded players can autoplay. Safe Browsing
  // is switched on only from API 26, the first level that has the setting.
  webView = new WebView(this); WebSettings settings = webView.getSettings(); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setDomStorageEnabled(true); CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportZoom(true); settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false); settings.setMediaPlaybackRequiresUserGesture(false); if (Build.VERSION.SDK_INT >= 26) { settings.setSafeBrowsingEnabled(true); } webView.setBackgroundColor(0xFF101824);
  webView.setWebChromeClient(new PageChromeClient(this, 2));
  TextView info = createTextView("يبدأ التشغيل تلقائياً · إذا منعه المزود اضغط تشغيل", 11, 0xFFADB9CA); info.setPadding(dp(20), dp(13), dp(20), dp(13));
  webView.setWebViewClient(new PageLoadClient(this, info, 0)); rootLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); rootLayout.addView(info);
  // youtubeUrl only decides whether the YouTube button is added; for a link with no YouTube id it
  // stays empty and no button appears.
  String youtubeId = ContentUtils.extractYoutubeId(url); String youtubeUrl = youtubeId.isEmpty() ? "" : "https://www.youtube.com/watch?v=" + youtubeId;
  if (!youtubeUrl.isEmpty()) {
   Button open = new Button(this); open.setText("مشاهدة على YouTube ↗"); open.setAllCaps(false); open.setTextSize(13); open.setOnClickListener(new ActivityClickListener(this, url, 1)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(49)); params.setMargins(dp(18), 0, dp(18), dp(14)); rootLayout.addView(open, params);
  }
  TextView credit = createTextView("تطوير شركة ACME STUDIO", 10, 0xFF7F8C9F); credit.setGravity(Gravity.CENTER); credit.setOnClickListener(new ActionClickListener(this, 1)); credit.setPadding(0, 0, 0, dp(12)); rootLayout.addView(credit);
  setContentView(rootLayout);
  // Insets are requested after setContentView so the listener on rootLayout runs once the view is
  // attached.
  rootLayout.requestApplyInsets();
  String html;
  if ("image".equals(kind)) { settings.setJavaScriptEnabled(false); brand.setText("صورة الخبر"); info.setVisibility(View.GONE); html = "<img alt='' src=\"" + escapeHtml(url) + "\" style='max-width:100%;height:auto;margin:auto'>"; }
  // YouTube is embedded through the no-cookie domain; otherwise a Vimeo link with a numeric id is accepted
  else { String embedId = ContentUtils.extractYoutubeId(url); String youtubeEmbed = embedId.isEmpty() ? "" : "https://www.youtube-nocookie.com/embed/" + embedId + "?playsinline=1&autoplay=1"; if (youtubeEmbed.isEmpty()) { try { if (OfflineStore.isSafeHttpsUrl(url)) { URI uri = new URI(url); String host = uri.getHost(); String path = uri.getPath(); if (host.equals("vimeo.com") || host.equals("www.vimeo.com") || host.equals("player.vimeo.com")) { String[] bits = path.split("/"); String id = bits[bits.length - 1]; if (id.matches("[0-9]{4,14}")) youtubeEmbed = "https://player.vimeo.com/video/" + id + "?autoplay=1"; } } } catch (Exception ignored) {} } settings.setJavaScriptEnabled(!youtubeEmbed.isEmpty()); if (!youtubeEmbed.isEmpty()) html = "<iframe title='مشاهدة فيديو المنصة' referrerpolicy='strict-origin-when-cross-origin' src=\"" + youtubeEmbed + "\" allow='autoplay; fullscreen; encrypted-media; picture-in-picture' allowfullscreen></iframe>"; else if (Uri.parse(url).getPath() != null && Uri.parse(url).getPath().matches("(?i).*\\.(mp4|webm)$")) html = "<video src=\"" + escapeHtml(url) + "\" autoplay controls playsinline preload='metadata'></video>"; else { finish(); return; } }
  // The Content-Security-Policy allows only https images and media, inline styles and frames from
  // the two embed hosts, so the inserted markup can load nothing else and runs no page scripts.
  html = "<!doctype html><html dir='rtl'><meta name='referrer' content='strict-origin-when-cross-origin'><meta name='viewport' content='width=device-width,initial-scale=1'><meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; img-src https:; media-src https:; style-src 'unsafe-inline'; frame-src https://www.youtube-nocookie.com https://player.vimeo.com;\"><style>html,body{margin:0;height:100%;background:#101824}body{display:flex;align-items:center;justify-content:center}iframe,video{display:block;border:0;width:100%;height:100%;min-height:200px;max-height:100vh}video{object-fit:contain}img{object-fit:contain}</style><body>" + html + "</body></html>";
  // The https base URL becomes the page origin, which embedded players receive as referrer under
  // the strict-origin-when-cross-origin policy.
  webView.loadDataWithBaseURL("https://news.example/", html, "text/html", "UTF-8", null);
  if (Build.VERSION.SDK_INT >= 33) {
   backInvokedCallback = new BackInvokeCallback(this, 1);
   getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
  }
 }
 @Override public final void onBackPressed() { if (customView != null) hideCustomView(); else finish(); }
 /**
  * Besides pausing the WebView, each video element on the page is paused by script before the
  * activity pauses.
  */
 @Override public final void onPause() { if (webView != null) { webView.onPause(); webView.evaluateJavascript("document.querySelectorAll('video').forEach(function(v){v.pause()})", null); } super.onPause(); }
 @Override public final void onResume() { super.onResume(); if (webView != null) { webView.onResume(); } }
 /**
  * The null check covers onCreate having finished early, before the WebView was created.
  */
 @Override public final void onDestroy() { if (Build.VERSION.SDK_INT >= 33 && backInvokedCallback != null) getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback); if (webView != null) { webView.stopLoading(); webView.destroy(); } super.onDestroy(); }
 /**
  * Detaches the full-screen view, shows the normal layout again and only then notifies the
  * callback; the early return makes a second call do nothing.
  */
 public final void hideCustomView() { if (customView == null) return; ((ViewGroup)customView.getParent()).removeView(customView); customView = null; rootLayout.setVisibility(View.VISIBLE); if (customViewCallback != null) customViewCallback.onCustomViewHidden(); customViewCallback = null; }
 /**
  * If the bundled font asset cannot be loaded, the exception is swallowed and the system font
  * stays.
  */
 public final TextView createTextView(String text, int sizeSp, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(sizeSp); view.setTextColor(color); view.setGravity(Gravity.RIGHT); try { view.setTypeface(Typeface.createFromAsset(getAssets(), "brand/arabic.ttf")); } catch (Exception ignored) {} return view; }
 /**
  * Converts dp to pixels with rounding: dp(12) at density 2.625 gives 31.5, which rounds to 32.
  */
 public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
 /**
  * Ampersands are replaced first so the entities added after them are not escaped twice. Single
  * quotes stay as they are, and every caller here places the result inside double-quoted
  * attributes. For example a"b<c becomes a&quot;b&lt;c.
  */
 public static String escapeHtml(String value) { return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"); }
 public static final int DEFAULT_CODE = 0;
 /**
  * Rebuilds a watch URL from the link's YouTube id and returns when none is found. It tries the
  * YouTube app first, falls back to any browsable handler when that app is missing, and ignores a
  * failing fallback.
  */
 public static void openInYouTube(Activity launcher, String link) {
  String id = ContentUtils.extractYoutubeId(link), video = id.isEmpty() ? "" : "https://www.youtube.com/watch?v=" + id;
  if (video.isEmpty()) return;
  try { launcher.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video)).setPackage("com.google.android.youtube")); }
  catch (ActivityNotFoundException ignored) { try { launcher.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video)).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (Exception ignoredAgain) {} }
 }
}
