/*
 * Collects the analytics event names used across the app as string constants and forwards events
 * to TCAgent. The constants are grouped by screen: main tabs, map regions and countries,
 * navigation, place search and nearby categories, collections, and the user tab. The two onEvent
 * overloads take the application context from App.get() on every call, so callers need no Context
 * of their own.
 */
package com.solvador.map.util.statistics;

import com.solvador.map.App;
import com.tendcloud.tenddata.TCAgent;

public class Statistics {
    /**
     * Main tab events. The string value, not the field name, is what TCAgent receives, so renaming
     * a field leaves recorded data unchanged while editing a value records under a new event name.
     */
    public static final String EventMain_Map = "map";
    public static final String EventMain_Nav = "GPS";
    public static final String EventMain_Mine = "me";
    //Map
    public static final String EventMap_All = "allmap";
    /**
     * Values are sent exactly as written, including spaces and '&' as in "A&O" and "Middle East".
     */
    public static final String EventMap_Africa = "Africa";
    public static final String EventMap_America = "America";
    public static final String EventMap_Antarctica = "Antarctica";
    public static final String EventMap_Asia = "Asia";
    public static final String EventMap_Europe = "Europe";
    public static final String EventMap_Islands = "Islands";
    public static final String EventMap_NAmerica = "NAmerica";
    public static final String EventMap_SAmerica = "SAmerica";
    public static final String EventMap_CAmerica = "CAmerica";
    public static final String EventMap_Australia = "Australia";
    public static final String EventMap_A_O = "A&O";
    public static final String EventMap_Middle_East = "Middle East";
    /**
     * These two are map screen actions, not regions, though they share the EventMap_ prefix.
     */
    public static final String EventMap_Loaded = "loaded";
    public static final String EventMap_Cancel = "mapback";

    /**
     * Country entries, kept apart from the continent and region names above.
     */
    public static final String EventMap_France = "France";
    public static final String EventMap_Japan = "Japan";
    public static final String EventMap_TaiWan = "TaiWan";
    public static final String EventMap_Germany = "Germany";
    public static final String EventMap_Thailand = "Thailand";
    public static final String EventMap_New_Zealand = "New Zealand";


    //Nav
    public static final String EventPlan_Collection = "GPScollection";
    /**
     * Values do not always echo field names: EventNavHistory_Sync sends "trackupload" and
     * EventPlan_Cancel sends "GPScancel".
     */
    public static final String EventPlan_Switch = "switch";
    public static final String EventPlan_Cancel = "GPScancel";
    public static final String EventNavHistory_Sync = "trackupload";
    public static final String EventNavHistory_Cancel = "trackback";
    //POISearch
    public static final String EventPOISearch_Loc = "location";
    public static final String EventPOISearch_Collection = "locationcollection";
    public static final String EventPOISearch_Choose = "locationchoose";
    public static final String EventPOISearch_Cancel = "locationcancel";
    /**
     * Nearby category events; EventNear_Food, for example, sends "restaurant" rather than "food".
     */
    public static final String EventNear_Collect = "searchcollection";
    public static final String EventNear_Gas = "gas";
    public static final String EventNear_Park = "park";
    public static final String EventNear_Hospital = "hospital";
    public static final String EventNear_Hotel = "hotel";
    public static final String EventNear_Bank = "bank";
    public static final String EventNear_Food = "restaurant";
    public static final String EventNear_Scenic = "jingdian";
    public static final String EventNear_Shopping = "shopping";
    public static final String EventNear_Cancel = "searchcancel";
    //Collections
    public static final String EventCollect_Add = "addcollection";
    /**
     * EventCollect_Cancel and EventCollectPOISearch_Cancel differ: "collectionback" versus
     * "collectioncancel".
     */
    public static final String EventCollect_Cancel = "collectionback";
    public static final String EventCollectPOISearch_Choose = "collectionchoose";
    public static final String EventCollectPOISearch_Cancel = "collectioncancel";
    //User
    public static final String EventMe_Login = "sign in";
    /**
     * Several user-tab values contain spaces, such as "sign in" above and "sign out back" below.
     */
    public static final String EventMe_Portrait = "portrait";
    public static final String EventMe_Offline = "memap";
    public static final String EventMe_History = "GPStrack";
    public static final String EventMe_Collect = "mecollection";
    public static final String EventMe_Feedback = "feedback";
    public static final String EventMe_Comment = "score";
    public static final String EventMe_Apps = "ourapp";
    public static final String EventMe_Aboutus = "aboutus";
    public static final String EventMe_Back = "meback";
    public static final String EventSignOut_LoginOut = "sign out";
    public static final String EventSignOut_Cancel = "sign out back";


    /**
     * Records a bare event name with no label, using App.get() as the context.
     */
    public static void onEvent(String eventName) {
        TCAgent.onEvent(App.get(), eventName);
    }

    /**
     * Same as the single-argument form but also passes a label, so one event name can be split by
     * sub-category.
     */
    public static void onEvent(String eventName,String label) {
        TCAgent.onEvent(App.get(), eventName,label);
    }
}
