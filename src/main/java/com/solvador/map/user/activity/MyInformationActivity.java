/*
 * Shows the user's profile page: a header with avatar, name and a background that cycles on tap,
 * plus rows that open offline maps, collections, history, a cache-clearing dialog, the app market,
 * two web pages and the sign-out screen. onCreate binds the views and picks a stored or random
 * background index, and every onResume rebuilds the header from App's login state. The header uses
 * the WeChat avatar and nickname when a WeiXinUser is linked to the profile number, and the mobile
 * number otherwise. All clicks go through one onClick switch, and the login and sign-out screens
 * are started for a result so the header can be refreshed when they return RESULT_OK.
 */
package com.solvador.map.user.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.base.DirectionGestureListener;
import com.solvador.map.base.WebBaseActivity;
import com.solvador.map.db.entity.User;
import com.solvador.map.db.entity.WeiXinUser;
import com.solvador.map.downloader.OfflineMapActivity;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.FileUtils;
import com.solvador.map.util.SharedPreferencesManager;
import com.solvador.map.util.WeiXinUtil;
import com.solvador.map.util.statistics.Statistics;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.search.SearchRecents;
import com.ralvalor.lib.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;
import java.io.InputStream;

public class MyInformationActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Number of profile_bg_N.png assets the index cycles through, so valid indexes run from 0 to
	 * 8.
	 */
	private static final int BG_IMAGE_COUNT = 9;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not compare them and
	 * refreshes the header on any RESULT_OK.
	 */
	private static final int REQUEST_CODE_LOGIN = 100;
	private static final int REQUEST_CODE_QUIT_LOGIN = 101;

	@InjectView(R.id.headerLoginBtn)
	TextView headerLoginBtn;
	@InjectView(R.id.photoView)
	ImageView photoView;
	@InjectView(R.id.offLineMap)
	RelativeLayout offMap;
	@InjectView(R.id.myCollectionLayout)
	RelativeLayout myCollection;
	@InjectView(R.id.navigationRecord)
	RelativeLayout navigationRecord;
	@InjectView(R.id.version)
	RelativeLayout version;
	@InjectView(R.id.clearBuffer)
	RelativeLayout clearBuffer;
	@InjectView(R.id.grade)
	RelativeLayout grade;
	@InjectView(R.id.aboutOurs)
	RelativeLayout aboutOurs;
	@InjectView(R.id.appStore)
	RelativeLayout appStore;
	@InjectView(R.id.versionValue)
	TextView versionValue;
	@InjectView(R.id.my_profile_layout)
	RelativeLayout myProfileLayout;
	@InjectView(R.id.backBtn)
	ImageView backBtn;
	@InjectView(R.id.weiXinLayout)
	RelativeLayout weiXinLayout;
	@InjectView(R.id.nowBindWeiXin)
	TextView nowBindWeiXin;

	/**
	 * Current background index; it is set from preferences in onCreate before onResume first reads
	 * it in initHeader.
	 */
	private int mBgIndex = 0;
    // 登录信息
    private User user = null;

	/**
	 * Avatar display options: an empty URL or a failed load shows the default icon, loaded images
	 * are cached in memory and on disk, and they are drawn with 48dp rounded corners.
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
        setStatusBarTranslucent(true);
        setContentView(R.layout.activity_my_info);
        // Views must be bound before initView runs, because initView dereferences the injected
        // fields.
        ButterKnife.inject(this);
        initView();
        registerGesture(new DirectionGestureListener.RTFGestureListener(this));
    }

	/**
	 * 初始化View控件
	 */
	public void initView() {
		backBtn.setOnClickListener(this);
		photoView.setOnClickListener(this);
		offMap.setOnClickListener(this);
		myCollection.setOnClickListener(this);
		navigationRecord.setOnClickListener(this);
		clearBuffer.setOnClickListener(this);
		grade.setOnClickListener(this);
		aboutOurs.setOnClickListener(this);
		appStore.setOnClickListener(this);
		versionValue.setText(App.get().getVersionName());
		// Runs here so that mBgIndex is settled before onResume calls initHeader, which builds the
		// asset name from it.
		initBgDrawables();
	}


    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the header on each resume picks up login or WeChat binding changes made on
        // screens opened from here, even when those screens return without RESULT_OK.
        initHeader();
    }

    /**
     * 头部信息初始化
     */
    public void initHeader() {
        myProfileLayout.setEnabled(App.get().isLogin());//没有登录，头部背景不可点击
        myProfileLayout.setBackgroundDrawable(loadDrawableFromAssets(String.format("profile_bg_%d.png", mBgIndex)));
        if (App.get().isLogin()) {
            user = App.get().getLoginUser();
            // This lookup decides the header. A linked WeiXinUser supplies the avatar URL and
            // nickname and hides the bind row; without one, the default icon and mobile number
            // show and the bind row is offered.
            WeiXinUser weiXinUser = WeiXinUser.findWeiXinUserByProfileNo(user.getProfileNo());
            if(weiXinUser != null){
                weiXinLayout.setVisibility(View.GONE);
                //使用universalImageLoader加载图片
                ImageLoader.getInstance().displayImage(weiXinUser.getWeixinHeadUrl(), photoView, options);
                headerLoginBtn.setText(weiXinUser.getWeixinNickName());
            }else{
                weiXinLayout.setVisibility(View.VISIBLE);
                photoView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_icon));
                headerLoginBtn.setText(user.getMobile());
            }
            // The bind and avatar listeners are attached only in the logged-in branch; the
            // logged-out branch instead makes the name text open the login screen.
            nowBindWeiXin.setOnClickListener(this);
            photoView.setOnClickListener(this);
        } else {
            weiXinLayout.setVisibility(View.GONE);
            photoView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_icon));
            headerLoginBtn.setText(getString(R.string.login_or_register));
            headerLoginBtn.setOnClickListener(this);
        }
    }

	/**
	 * 随机从背景中抽取一张背景图片
	 */
	private void initBgDrawables() {
		// A negative stored value means no background has been chosen yet. Math.random() times 9
		// truncates to 0 through 8, for example 0.57 * 9 = 5.13 gives 5. The index is saved so
		// later launches show the same background.
		mBgIndex = SharedPreferencesManager.getManager().getProfileBgIndex();
		if (mBgIndex < 0) {
			mBgIndex = (int) (Math.random() * BG_IMAGE_COUNT);
			SharedPreferencesManager.getManager().setProfileBgIndex(mBgIndex);
		}
	}

	/**
	 * 点击"我的头像"背景变换事件处理
	 */
	@OnClick(R.id.my_profile_layout)
	void myProfileBgClick() {
		// Wraps at the count, for example 8 + 1 = 9 and 9 % 9 = 0, so the last background is
		// followed by the first; the new index is saved so the next launch starts with it.
		mBgIndex = (mBgIndex + 1) % BG_IMAGE_COUNT;
		myProfileLayout.setBackgroundDrawable(loadDrawableFromAssets(String.format("profile_bg_%d.png", mBgIndex)));
		SharedPreferencesManager.getManager().setProfileBgIndex(mBgIndex);
	}

	/**
	 * 从assets中加一个Drawable
	 */
	private Drawable loadDrawableFromAssets(String fileName) {
		Drawable drawable = null;
		// Assets are resolved under image/, for example index 3 opens image/profile_bg_3.png;
		// try-with-resources closes the stream even when decoding fails.
		try (InputStream in = getAssets().open("image/" + fileName)) {
			drawable = Drawable.createFromStream(in, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * 各种点击事件处理
	 */
	@Override
	public void onClick(View v) {
		// Single handler for every view that initView and initHeader register with this activity.
		switch (v.getId()) {
		case R.id.backBtn:
			// Back opens MapActivity instead of finishing this screen and plays a
			// slide-out-to-the-right animation.
			Intent intent = new Intent(this, MapActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.pop_enter_anim, R.anim.out_to_right);
			Statistics.onEvent(Statistics.EventMe_Back);
			break;
		case R.id.photoView:
		case R.id.headerLoginBtn:
			if (App.get().isLogin()) {
                // Relies on the user field that initHeader filled during the last resume. The name
                // and image extras carry the WeChat nickname and avatar URL, or the mobile number
                // and an empty string, which QuitLoginActivity uses to pick the default icon.
                Intent quitIntent = new Intent(MyInformationActivity.this, QuitLoginActivity.class);
                WeiXinUser weiXinUser = WeiXinUser.findWeiXinUserByProfileNo(user.getProfileNo());
                if(weiXinUser != null){
                    quitIntent.putExtra("name",weiXinUser.getWeixinNickName());
                    quitIntent.putExtra("image",weiXinUser.getWeixinHeadUrl());
                }else{
                    quitIntent.putExtra("name",user.getMobile());
                    quitIntent.putExtra("image","");
                }
                startActivityForResult(quitIntent, REQUEST_CODE_QUIT_LOGIN);
                overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
			} else {
				Intent intentLogin = new Intent(MyInformationActivity.this, LoginActivity.class);
				startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
				overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
			}
            // The avatar and the name text share this branch, but each logs its own statistics
            // event.
            if(v.getId()==R.id.photoView){
                Statistics.onEvent(Statistics.EventMe_Portrait);
            }else{
                Statistics.onEvent(Statistics.EventMe_Login);
            }
			break;
        case R.id.nowBindWeiXin:
            WeiXinUtil.getInstance().registerWeiXin(MyInformationActivity.this,user.getProfileNo());
            // The header is rebuilt right after the bind call, so it shows whatever link the
            // WeiXinUser lookup finds at that moment; onResume rebuilds it again whenever this
            // screen comes back.
            initHeader();
            break;
		case R.id.offLineMap:
			Intent offlineMapIntent = new Intent(this, OfflineMapActivity.class);
			startActivity(offlineMapIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			Statistics.onEvent(Statistics.EventMe_Offline);
			break;
		case R.id.myCollectionLayout:
			// Collections require login. Otherwise the app shows a hint and opens login for a
			// result, and the collect event is logged in both cases.
			if (App.get().isLogin()) {
				Intent collectionIntent = new Intent(this, MyCollectionActivity.class);
				startActivity(collectionIntent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				App.get().showMessage(getString(R.string.toast_message_hint_login));
				Intent intentLogin = new Intent(MyInformationActivity.this, LoginActivity.class);
				startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
				overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
			}
			Statistics.onEvent(Statistics.EventMe_Collect);
			break;
		case R.id.navigationRecord:
			Intent historyIntent = new Intent(this, MyHistoryActivity.class);
			startActivity(historyIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			Statistics.onEvent(Statistics.EventMe_History);
			break;
		case R.id.clearBuffer:
			// Only the confirm button acts: it clears the recent-search list and empties the HTTP
			// cache directory, then shows a toast. The cancel button has a null listener and just
			// dismisses the dialog.
			new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_delete_title))
					.setMessage(getString(R.string.clear_buffer_dialog_content))
					.setPositiveButton(getString(R.string.clear_buffer_dialog_confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 清空数据
						    SearchRecents.clear();

							// 删除缓存部分
							String path = FileUtils.buildExternalDirectoryPath(BaseHttpClient.HTTP_CACHE);
							FileUtils.cleanDirectory(path);
							Toast.makeText(MyInformationActivity.this, getString(R.string.clear_buffer_success),
									Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton(getString(R.string.dialog_delete_cancel), null).show();
			break;
		case R.id.grade:
			// Builds a market details link from this app's own package name, so the store opens at
			// this app's listing; FLAG_ACTIVITY_NEW_TASK starts the store in its own task.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intentGo = new Intent(Intent.ACTION_VIEW, uri);
			intentGo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 检测是否有能接管的app，避免跳转失败
			if (intentGo.resolveActivity(getPackageManager()) != null) {
				startActivity(intentGo);
			} else {
				Utils.toast(this, R.string.jump_to_app_market_failed);
			}
			Statistics.onEvent(Statistics.EventMe_Comment);
			break;
		case R.id.aboutOurs:
			// Both web rows reuse WebBaseActivity, passing the page address in the "web_url" extra
			// and the header text in the "title" extra.
			Intent aboutOursIntent = new Intent(this, WebBaseActivity.class);
			aboutOursIntent.putExtra("web_url", "http://m.carhire.example/help/aboutHx");
			aboutOursIntent.putExtra("title", "关于我们");
			startActivity(aboutOursIntent);
			Statistics.onEvent(Statistics.EventMe_Aboutus);
			break;
		case R.id.appStore:
			Intent appStoreIntent = new Intent(this, WebBaseActivity.class);
			appStoreIntent.putExtra("web_url", "http://m.carhire.example/help/aboutHx/jp");
			appStoreIntent.putExtra("title", "示例精品应用");
			startActivity(appStoreIntent);
			Statistics.onEvent(Statistics.EventMe_Apps);
			break;
			case R.id.quitLogin:
				exitLogin();
				break;
		}

	}

	/**
	 * 退出登录
	 */
	public void exitLogin() {
		// Asks for confirmation first. Only the positive button signs out; the negative button has
		// a null listener, so it closes the dialog and keeps the session.
		new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_exit_login))
				.setMessage(getString(R.string.dialog_message_exit_login))
				.setPositiveButton(getString(R.string.clear_buffer_dialog_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						signout();
					}
				}).setNegativeButton(getString(R.string.dialog_delete_cancel), null).show();
	}

	/**
	 * 退出操作
	 */
	private void signout() {
        // Clears the stored user id, deletes bookmark category 0 and drops App's user before
        // initHeader, so the header is rebuilt from the cleared state and shows the login prompt.
        SharedPreferencesManager.getManager().setUserId(0);
        BookmarkManager.INSTANCE.nativeDeleteCategory(0);//清空收藏夹
        App.get().setUser(null);
        initHeader();
        App.get().showMessage(getString(R.string.toast_message_exit_success));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a refresh here. onResume, which Android calls after this
		// callback, rebuilds the header again anyway.
		if (resultCode == RESULT_OK) {
			initHeader();// 刷新用户名
		}
	}
    //我的信息activity退出动画
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after super has finished the activity, so this screen slides
        // out to the right.
        overridePendingTransition(R.anim.fab_in, R.anim.out_to_right);
    }
}
