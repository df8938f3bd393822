package kitu.king.picture.activity;

import android.content.Intent;
import android.view.View;

import butterknife.BindView;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.entity.ArticleModel;
import kitu.king.picture.transfer.FileUtils;
import kitu.king.picture.view.ProgressWebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailActivity extends AdActivity {


    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.webView)
    ProgressWebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail;
    }

    /**
     * Parsing runs on a new plain thread, so large files do not block the UI. Every view change is
     * posted back through topBar, because views may only be touched on the main thread.
     */
    private void loadContent(final String content) {
        showLoadingWithMessage("加载中...");
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    org.jsoup.nodes.Document doc = Jsoup.parse(content);
                    Elements images = doc.getElementsByTag("img");
                    // Each image loses its inline style and gets width 100% with automatic height,
                    // so it scales to the screen width instead of overflowing.
                    for (Element image : images) {
                        image.removeAttr("style");
                        image.attr("width", "100%").attr("height", "auto");
                    }
                    Elements links = doc.getElementsByTag("a");
                    // Removing href leaves the link text visible but makes taps do nothing, so the
                    // reader stays on the article.
                    for (Element link : links) {
                        link.removeAttr("href");
                    }
                    //删除 reply-read 元素
                    Elements reads = doc.getElementsByClass("reply-read");
                    if (reads != null) {
                        reads.remove();
                    }
                    final String wrapContent = doc.html();
                    topBar.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissWaitingDialog();
                            // With a null base URL, relative paths in the HTML are not resolved
                            // against any real site.
                            webView.loadDataWithBaseURL(null, wrapContent, "text/html", "utf-8", null);
                        }
                    });
                } catch (Exception e) {
                    topBar.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissWaitingDialog();
                            showTipDelayed(topBar, "加载失败，请重试！");
                        }
                    });
                }
            }
        }.start();
    }

    private void goBack(View view) {
        finish();
    }

    @Override
    protected void initViews() {
        topBar.addLeftBackImageButton().setOnClickListener(ignore -> {
            goBack(ignore);
        });
        Intent intent = getIntent();
        // The launcher must put a serializable ArticleModel under the key "model". Without it the
        // cast yields null, and reading title throws.
        ArticleModel model = (ArticleModel) intent.getSerializableExtra("model");
        topBar.setTitle(model.title);
        loadContent(FileUtils.readFile(model.filePath));
    }

}
