/*
 * Drives the on-map navigation screen. A MessageListener, registered once the view exists, turns
 * compass messages into heading updates. It turns location messages into native route-following
 * updates, spoken turn notices and an arrival check. Arrival, the close button and the back key
 * all open one confirmation dialog: confirming cancels routing, pops the screen and ends
 * recording, while declining resumes the arrival check five seconds later. The fragment also
 * listens for the app moving between foreground and background and speaks a fixed phrase for each
 * direction.
 */
package com.solvador.map.routing;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.base.BaseMapCoverage;
import com.solvador.map.base.MessageListener;
import com.solvador.map.routing.calculate.ArriveCalculator;
import com.solvador.map.routing.calculate.ArriveCalculatorImpl;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.routing.RoutingInfo;
import com.ralvalor.lib.maps.sound.TtsPlayer;
import com.ralvalor.lib.util.AppBackgroundTracker;

public class NavigationFragment extends BaseMapCoverage implements AppBackgroundTracker.OnTransitionListener {

    /**
     * Created in onViewCreated from the inflated view; the message listener calls it directly.
     */
    private NavigationController mNavigationController;
    private View topView;
    private View bottomView;

    public static NavigationFragment newInstance(Bundle args) {

        NavigationFragment fragment = new NavigationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private ArriveCalculator arriveCalculator;


    public NavigationFragment() {
        // Required empty public constructor
    }

    /**
     * msg.obj is cast according to the message id: a Double for compass updates and a Location for
     * location updates.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onHandlerMsg(Message msg, MapActivity activity) {
            switch (msg.what) {
                case R.id.MsgNavigationCompassUpdate:
                    mNavigationController.updateNorth((Double) msg.obj);
                    break;

                case R.id.MsgNavigationLocationUpdate:
                    // Route info is read from the native side on every location message, not from
                    // the message itself.
                    RoutingInfo info = Framework.nativeGetRouteFollowingInfo();

                    mNavigationController.update(info);
                    TtsPlayer.INSTANCE.playTurnNotifications();

                    Location loc = (Location) msg.obj;
                    tryToFinish(loc);
                    break;
            }

        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The destination is fixed when the fragment is created, from the routing controller's end
        // point at that moment.
        arriveCalculator = new ArriveCalculatorImpl(RoutingControllerImpl.get().getEndPoint());

        // Removed again in onDestroy.
        App.backgroundTracker().addListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_navigation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNavigationController = new NavigationController(view);

        topView = view.findViewById(R.id.map_nav_container);
        bottomView = view.findViewById(R.id.map_nav_bottom_container);

        // Registered only after mNavigationController exists, because the listener uses it without
        // a null check.
        registerMessageListener(messageListener);

        view.findViewById(R.id.btn__close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endNavigation();
            }
        });
    }

    /**
     * Runs after every location update; a location close to the destination opens the end dialog.
     */
    private void tryToFinish(Location location) {
        if (arriveCalculator.closeToDestination(location)) {
            endNavigation();
        }
    }

    private void endNavigation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_prompt);
        builder.setMessage(R.string.dialog_navigation_close_msg);
        builder.setPositiveButton(R.string.dialog_navigation_close_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming cancels routing, removes this screen and ends the activity's record,
                // in that order.
                RoutingControllerImpl.get().cancel();
                popMapCoverage();
                mMapActivity.endRecord();
            }
        });
        final DialogInterface.OnClickListener decline = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Handler msgHandler = mMapActivity.getMsgHandler();
                // Posted with a 5 * 1000 ms delay on the activity's handler before arrival checks
                // resume.
                msgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arriveCalculator.resume();
                    }
                }, 5 * 1000);
            }
        };
        builder.setNegativeButton(R.string.dialog_navigation_close_negative, decline);
        // The back key or a touch outside declines as the negative button does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                decline.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        builder.create().show();

        // The calculator is paused while the dialog is up. Declining it, by the negative button or
        // a cancel, resumes it.
        arriveCalculator.pause();
    }

    @Override
    public boolean onBackPress() {
        // Back never leaves the screen directly; it always goes through the dialog and consumes
        // the key.
        endNavigation();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.backgroundTracker().removeListener(this);
    }

    @Override
    public boolean mapObjectClickable() {
        return false;
    }

    @Override
    protected int getVisibleTopHeight() {
        return topView.getBottom();
    }

    @Override
    protected int getVisibleBottomHeight() {
        return bottomView.getHeight();
    }

    @Override
    public void onTransit(boolean foreground) {

        // One fixed phrase is spoken on returning to the foreground and another on moving to the
        // background.
        String word = foreground ? "惠行继续导航" : "转入语音导航";
        TtsPlayer.INSTANCE.speakWord(word);
    }
}
