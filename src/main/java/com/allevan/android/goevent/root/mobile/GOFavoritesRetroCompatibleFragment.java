package com.allevan.android.goevent.root.mobile;

/**
 * The favourites page of the right menu in show mode (RightMenuFragment.EXTRA_IS_SHOW_MODE). With
 * artists and events as favourites (Config_Android.Features.Favorite.MODE) it lists what GOFavoritesFragment does.
 */
public class GOFavoritesRetroCompatibleFragment extends GOFavoritesFragment {
}
