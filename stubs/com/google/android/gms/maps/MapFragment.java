// Stand-in for the Google Maps Android API, which is not served here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
   private final List<OnMapReadyCallback> pending = new ArrayList<>();
   private GoogleMap map;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // An empty FrameLayout stands in for the map view, so nothing is drawn, unlike the real
      // fragment.
      FrameLayout view = new FrameLayout(inflater.getContext());
      map = new GoogleMap(view);
      return view;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      deliver();
   }

   public void getMapAsync(OnMapReadyCallback callback) {
      pending.add(callback);
      if (map != null) deliver();
   }

   private void deliver() {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            while (!pending.isEmpty()) pending.remove(0).onMapReady(map);
         }
      });
   }
}
