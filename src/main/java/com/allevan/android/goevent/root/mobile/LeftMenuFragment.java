/*
 * Builds the left menu once, in onCreate, from the "left_menu" config string, and opens the chosen
 * entry's screen in the main activity. Each usable JSON entry adds one element to three parallel
 * lists: titles for the adapter, types to resolve the screen, and arguments to pass. So index i in
 * the ListView is index i in all three. A switch maps types to screen class names, and the audio
 * types also get a URL and an audio type in their arguments.
 */
package com.allevan.android.goevent.root.mobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import pt.optimus.optimusalive2011.R;

/**
 * The left menu: the feature screens listed by the config key "left_menu", a JSON list of
 * {"type", "title"[, "url"]}. Each opens in the main content frame; a type whose screen the build
 * doesn't hold is left out.
 */
public class LeftMenuFragment extends Fragment implements AdapterView.OnItemClickListener {

   /**
    * Package prefix of the feature modules; className appends each screen's relative name to it.
    */
   private static final String MODULES = "com.allevan.android.goevent.modules.";

   private final List<String> titles = new ArrayList<>();
   private final List<String> types = new ArrayList<>();
   private final List<Bundle> arguments = new ArrayList<>();

   /**
    * Unknown types give null. The recommender's name is read from preferences on every call, so
    * that entry may resolve to a different screen later.
    */
   private static String className(Context context, String type) {
      switch (type) {
         case "maps": return MODULES + "base.maplist.MapsListFragment";
         case "videos": return MODULES + "videos.VideosListFragment";
         case "youtube": return MODULES + "videos.YoutubeVideoListFragment";
         case "radio":
         case "soundcloud":
         case "spotify": return MODULES + "base.audio.player.AudioPlayerFullFragment";
         case "qrcode": return MODULES + "qrscanner.QRCodeFragment";
         case "recommender": return GORightMenuSubFragment.recommenderClassName(context);
         default: return null;
      }
   }

   /**
    * Null for every type that isn't an audio player. onCreate relies on this to decide whether to
    * add audio arguments.
    */
   private static GOAudioConstants.AudioType audioType(String type) {
      switch (type) {
         case "radio": return GOAudioConstants.AudioType.AudioTypeLive;
         case "soundcloud": return GOAudioConstants.AudioType.AudioTypeSoundcloud;
         case "spotify": return GOAudioConstants.AudioType.AudioTypeSpotify;
         default: return null;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      String json = GOConfigManager.from(getActivity()).getString("left_menu");
      // Without the config the lists stay empty and the menu has no rows.
      if (json == null) {
         return;
      }
      try {
         JSONArray items = new JSONArray(json);
         for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.optString("type");
            // An entry whose type maps to no screen is skipped before anything is added, which
            // keeps the three lists the same length.
            if (FeatureHelper.fragmentClass(className(getActivity(), type)) == null) {
               continue;
            }
            Bundle args = new Bundle();
            // Radio, soundcloud and spotify all open the same audio player, told apart only by
            // these two arguments.
            if (audioType(type) != null) {
               args.putString("com.allevan.android.goevent.args.AUDIO_URL", item.optString("url"));
               args.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", audioType(type));
            }
            titles.add(item.optString("title"));
            types.add(type);
            arguments.add(args);
         }
      } catch (JSONException e) {
         // A malformed entry ends the loop; the entries parsed before it stay in the menu.
         Log.e(LeftMenuFragment.class.getSimpleName(), "Bad left_menu config", e);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ListView list = (ListView) inflater.inflate(R.layout.left_menu, container, false);
      // Shows the titles filled in onCreate, which runs before this.
      list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.left_menu_item, titles));
      list.setOnItemClickListener(this);
      return list;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      open(position);
   }

   /** Shows the entry's screen in the main content frame. */
   public void open(int position) {
      // Positions past the list are ignored.
      if (position < types.size()) {
         // Resolved again at tap time, so an entry whose screen now yields null opens nothing. The
         // cast below needs the host to be GOMainMobileActivity.
         Class<? extends GOFragment> screen = FeatureHelper.fragmentClass(className(getActivity(), types.get(position)));
         // Passes a copy of the stored arguments, so keys the opened screen adds don't end up in
         // the entry's Bundle for later taps.
         if (screen != null) {
            ((GOMainMobileActivity) getActivity()).replaceFragment(screen, new Bundle(arguments.get(position)));
         }
      }
   }
}
