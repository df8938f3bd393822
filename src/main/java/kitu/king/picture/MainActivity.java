package kitu.king.picture;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import kitu.king.picture.base.BaseActivity;
import kitu.king.picture.loginAndVip.ui.MineFragment;

/**
 * The home: a page area over three tabs. "更多" lists one entry for each screen that no other page
 * opens.
 */
public class MainActivity extends BaseActivity {

    private Fragment currentPage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        findViewById(R.id.tab_more).setOnClickListener(v -> showPage(null));
        findViewById(R.id.tab_mine).setOnClickListener(v -> showPage(new MineFragment()));
    }

    /** Shows the given page over the entries, or the entries alone when page is null. */
    private void showPage(Fragment page) {
        if (currentPage != null) getSupportFragmentManager().beginTransaction().remove(currentPage).commitNow();
        currentPage = page;
        findViewById(R.id.main_more).setVisibility(page == null ? View.VISIBLE : View.GONE);
        if (page != null) getSupportFragmentManager().beginTransaction().add(R.id.main_page, page).commitNow();
    }

    private void addEntry(String title, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(onClick);
        ((LinearLayout) findViewById(R.id.main_entries)).addView(button);
    }
}
