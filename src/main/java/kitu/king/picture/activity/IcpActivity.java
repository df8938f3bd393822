package kitu.king.picture.activity;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.view.ProgressWebView;

public class IcpActivity extends AdActivity {

    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.webView)
    ProgressWebView webView;
    private WebSettings settings;

    @Override
    protected int getLayoutId() {
        // Reuses the privacy page layout, which must provide the topBar and webView ids the
        // binding looks up.
        return R.layout.activity_privacy;
    }

    /**
     * Must run only after settings has been taken from the web view, as initViews does; called
     * earlier, it would hit a null field.
     */
    private void configureWebSettings() {
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setUserAgentString("User-Agent:Android");
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置 缓存模式
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // 其他细节操作
        settings.setAllowFileAccess(true); // 允许访问文件
        settings.setSavePassword(true); //保存密码，可使用户在登录界面不用再次输入用户名和密码
        settings.setSupportZoom(true);//设置是否支持变焦
        settings.setBuiltInZoomControls(true);//显示或隐藏缩放控件
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//适应内容大小
        settings.setUseWideViewPort(true);
    }

    private void goBack(View view) {
        doOnBackPressed();
    }

    @Override
    protected void initViews() {
        topBar.addLeftBackImageButton().setOnClickListener(ignore ->{goBack(ignore);});
        // On API 21 and above, makes web views render the whole document rather than only the
        // visible area, at some cost in speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        topBar.setTitle("ICP/IP地址/域名信息备案管理系统").setTextColor(Color.BLACK);
        settings = webView.getSettings();
        configureWebSettings();
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("https://beian.miit.gov.cn/#/home");
    }

    @Override
    protected void doOnBackPressed() {
        // The null check guards calls that come before the views are bound. When history exists,
        // one step back is taken instead of leaving.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
