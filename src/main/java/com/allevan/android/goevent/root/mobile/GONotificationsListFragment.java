package com.allevan.android.goevent.root.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.goframework.manager.GOTextManager;

import pt.optimus.optimusalive2011.R;

/**
 * The right menu's notifications page. Its list comes with the notifications issue: empty until then.
 */
public class GONotificationsListFragment extends GORightMenuSubFragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.notifications_list, container, false);
      dressStatefullView(view, getContext());
      statefullView.setEmptyImageResource("design_general_empty");
      statefullView.setEmptySubtitle(GOTextManager.from(getContext()).getString(106802));
      specificRefresh();
      return view;
   }

   @Override
   protected void specificRefresh() {
      if (statefullView != null) {
         statefullView.setState(667);
         statefullView.setVisibility(View.VISIBLE);
      }
   }
}
