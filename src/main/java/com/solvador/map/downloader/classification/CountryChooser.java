/*
 * Hosts ClassificationFragment in its container and, when asked, lays a preview of one area's
 * stored rows on top. Back closes that preview before it leaves the activity.
 */
package com.solvador.map.downloader.classification;

import android.os.Bundle;

import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;

/**
 * 1. 列举region下的所有地图,排除已添加的地图.
 * 2. 将选中的地图保存任region中.
 * 3. 已存在的从region中移除.
 * 4. 返回上一级列表.(DONE.)
 * 5. 查看已选地图(DONE.)
 */
public class CountryChooser extends BaseActivity {
    /**
     * Given when adding the preview so the fragment can be found again after recreation.
     */
    private static final String PREVIEW_TAG = "preview";

    /**
     * Non-null only while a preview is shown; onBackPressed uses it to decide what back does.
     */
    private RegionPreviewFragment regionPreviewFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_chooser);
        setupActionBar(true,0,false);
        setStatusBarTranslucent(true);
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ClassificationFragment()).commit();
        } else {
            regionPreviewFragment = (RegionPreviewFragment) getSupportFragmentManager().findFragmentByTag(PREVIEW_TAG);
        }
    }

    void preview(int regionId){
        // The preview is added rather than swapped in, so the chooser stays in the container
        // underneath.
        regionPreviewFragment = RegionPreviewFragment.preview(regionId) ;

        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.abc_slide_in_bottom,R.anim.abc_popup_exit)
                .add(R.id.container,regionPreviewFragment,PREVIEW_TAG).commit();
    }
    @Override
    public void onBackPressed() {
        if (regionPreviewFragment != null){
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.abc_slide_in_bottom,R.anim.abc_slide_out_bottom)
                    .remove(regionPreviewFragment).commit() ;
            // Cleared so the next back leaves the activity.
            regionPreviewFragment = null;
        }else{
            super.onBackPressed();
        }
    }
}
