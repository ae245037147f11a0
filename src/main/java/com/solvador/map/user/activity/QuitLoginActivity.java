/*
 * Confirmation screen for signing out, opened from the profile page with the display name in the
 * "name" extra and an avatar URL in "image". initView shows both, the back control closes the
 * screen, and the quit text opens a dialog. Confirming runs signout, which clears the stored user
 * id, removes the bookmarks in category 0, drops App's user and returns RESULT_OK. Cancelling also
 * returns RESULT_OK, so in both cases the caller refreshes its header.
 */
package com.solvador.map.user.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.SharedPreferencesManager;
import com.solvador.map.util.statistics.Statistics;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkCategory;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class QuitLoginActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.tvQuitLogin)
    TextView quitLogin;//退出登录
    @InjectView(R.id.headerLoginBtn)
    TextView headerLoginBtn;//用户名
    @InjectView(R.id.photoView)
    ImageView photoView;//用户头像
    @InjectView(R.id.backBtn)
    TextView backBtn;

    /**
     * Same avatar options as the profile page: 48dp rounded corners, with the default icon for an
     * empty URL or a failed load.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_user_icon)//
            .showImageOnFail(R.drawable.default_user_icon)//
            .cacheInMemory(true).cacheOnDisk(true)//
            .displayer(new RoundedBitmapDisplayer(DensityUtil.dp2px(48)))//
            .build();//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quit_login);
        ButterKnife.inject(this);
        initView();
    }

    /**
     * 初始化View控件
     */
    public void initView() {
        String userName = getIntent().getStringExtra("name");
        String imageUrl = getIntent().getStringExtra("image");
        // The profile page sends an empty image extra when no WeChat account is linked; that
        // selects the bundled default icon instead of a network load.
        if(imageUrl.length() > 0){
            //使用universalImageLoader加载图片
            ImageLoader.getInstance().displayImage(imageUrl, photoView, options);
        }else{
            photoView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_icon));
        }
        headerLoginBtn.setText(userName);
        quitLogin.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                // Finishes without setResult, so the caller receives RESULT_CANCELED and its
                // header is refreshed only by its onResume.
                finish();
                Statistics.onEvent(Statistics.EventSignOut_Cancel);
                break;
            case R.id.tvQuitLogin:
                exitLogin();
                Statistics.onEvent(Statistics.EventSignOut_LoginOut);
                break;
        }

    }

    /**
     * 退出登录
     */
    public void exitLogin() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_exit_login))
                .setMessage(getString(R.string.dialog_message_exit_login))
                .setPositiveButton(getString(R.string.clear_buffer_dialog_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        signout();
                    }
                }).setNegativeButton(getString(R.string.dialog_delete_cancel), new DialogInterface.OnClickListener() {
            // Cancelling also reports RESULT_OK and closes this screen with a slide-down exit.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                overridePendingTransition(0, R.anim.slide_bottom_to_button);
                finish();
            }
        }).show();
    }

    /**
     * 退出操作
     */
    public void signout() {
        SharedPreferencesManager.getManager().setUserId(0);
        // Bookmarks are only touched when at least one category exists, because category 0 is read
        // next.
        if(BookmarkManager.INSTANCE.nativeGetCategoriesCount() > 0){
            BookmarkCategory category = BookmarkManager.INSTANCE.getCategory(0);
            // Deletes from the highest index down to 0, for example 2, 1, 0 for three bookmarks,
            // so each index still refers to an entry not yet removed even if removal shifts later
            // entries.
            for(int i=category.getSize()-1;i>=0;i--){
                BookmarkManager.INSTANCE.nativeDeleteBookmark(0,i);
            }
        }
        App.get().setUser(null);
        App.get().showMessage(getString(R.string.toast_message_exit_success));
        // RESULT_OK makes the profile page rebuild its header in the logged-out state; the
        // transition is set after finish so this screen slides downward out of view.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0, R.anim.slide_bottom_to_button);
    }


}
