package com.solvador.map.user.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solvador.map.R;

/**
 * Popup that lets the user pick the area of a phone number. Each of the six area rows
 * (area_china, area_america, area_hong_kong, area_macao, area_tai_wan, area_thailand) is handed
 * to the caller's listener, which sets the prefix and length and dismisses the popup. A touch
 * outside dismisses it without a choice.
 * <p>
 * It holds its PopupWindow rather than extending it: callers pass findViewById's generic result
 * to showAtLocation, which PopupWindow's View and IBinder overloads would both accept.
 */
public class LoginAreaChoosePopupWindow {

    private static final int[] AREA_IDS = {R.id.area_china, R.id.area_america, R.id.area_hong_kong,
            R.id.area_macao, R.id.area_tai_wan, R.id.area_thailand};

    private final PopupWindow popupWindow;

    public LoginAreaChoosePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_login_area_choose, null);
        for (int id : AREA_IDS) {
            view.findViewById(id).setOnClickListener(itemsOnClick);
        }
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        // A background is needed for outside touches and back to dismiss the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
