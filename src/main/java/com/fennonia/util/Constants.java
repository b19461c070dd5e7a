package com.fennonia.util;

import android.graphics.Bitmap;
import android.graphics.Movie;

import com.fennonia.view.R;

public class Constants {

    /** The advert's link, line 2 of banner.txt. */
    public static String AD_BANNER_URI;
    /** The downloaded still banner, or null. */
    public static Bitmap AD_BANNER;
    /** The downloaded GIF banner, or null. */
    public static Movie AD_ANIMATING_BANNER;

    /** The Graph's privacy_type values, in the order of R.array.facebook_privacy. */
    public static final String[] FB_EVENT_PRIVACY = {
            "OPEN", "CLOSED", "FRIENDS", "SECRET"
    };

    /** Index 0 is no filter; the rest are place_type values. */
    public static final String[] PLACETYPE_FILTER = {
            "All", "Hills & Advntr", "Heritage", "Nature", "Wildlife"
    };

    /** Index 0 is no filter; the rest are the farthest distance in km. */
    public static final String[] DISTANCE_FILTER = {
            "All", "50", "100", "150"
    };

    /** The condition on distance for each DISTANCE_FILTER index. */
    public static final String[] DB_QUERY_DISTANCE = {
            "distance >= 0", "distance <= 50", "distance <= 100", "distance <= 150"
    };

    /** The navigation drawer's entries: Places, Nearby, Favourites, About. */
    public static final int[] ND_ITEMS = {
            R.string.places, R.string.nearby, R.string.favourites, R.string.about
    };

    public static final int[] ND_PICS = {
            R.drawable.left_menu_places_normal, R.drawable.left_menu_nearby_normal,
            R.drawable.left_menu_favourites_normal, R.drawable.left_menu_about_normal
    };

    public static final int[] ND_PICS_SELCTED = {
            R.drawable.left_menu_places_selected, R.drawable.left_menu_nearby_selected,
            R.drawable.left_menu_favourites_selected, R.drawable.left_menu_about_selected
    };
}
