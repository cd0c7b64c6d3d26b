/*
 * Shows the notifications kept by GONotificationManager as a list inside a stateful view.
 * specificRefresh reloads the whole list from the manager and notifies the adapter, which reads
 * the field on every call, so creation, resume, page selection and taps all show the manager's
 * current data. A tap hands the row's id to the manager and then refreshes, so the row's bold text
 * and marker change at once.
 */
package com.allevan.android.goevent.root.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GONotificationManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import pt.optimus.optimusalive2011.R;

/**
 * The right menu's notifications page: the messages received, newest first, the unread ones
 * marked. A tap processes one (marks it read, opens its link).
 */
public class GONotificationsListFragment extends GORightMenuSubFragment {

   /**
    * Replaced, never edited, by specificRefresh. The adapter and the click listener both read it
    * through this field, so positions always index the latest list.
    */
   private List<JSONObject> notifications = new ArrayList<JSONObject>();

   private final BaseAdapter adapter = new BaseAdapter() {
      @Override
      public int getCount() {
         return notifications.size();
      }

      @Override
      public Object getItem(int position) {
         return notifications.get(position);
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_list_item, parent, false);
         JSONObject notification = notifications.get(position);
         // A notification without a "read" key counts as unread, since optBoolean then returns
         // false.
         boolean unread = !notification.optBoolean("read");
         TextView message = (TextView) row.findViewById(R.id.notification_message);
         message.setText(notification.optString("message"));
         message.setTypeface(unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
         ((TextView) row.findViewById(R.id.notification_date)).setText(DateUtils.formatDateTime(parent.getContext(),
               notification.optLong("received"), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
         // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows line up
         // alike.
         row.findViewById(R.id.notification_unread).setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
         return row;
      }
   };

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.notifications_list, container, false);
      ListView list = (ListView) view.findViewById(android.R.id.list);
      list.setAdapter(adapter);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
            GONotificationManager.from(getContext()).processNotification(notifications.get(position).optString("id"), true);
            // Reloads the list after processing, so the tapped row is drawn with its new read
            // state.
            refresh();
         }
      });
      // Must run before the two lines below, since it is what assigns statefullView.
      dressStatefullView(view, getContext());
      statefullView.setEmptyImageResource("design_general_empty");
      statefullView.setEmptySubtitle(GOTextManager.from(getContext()).getString(106802));
      specificRefresh();
      return view;
   }

   @Override
   public void onResume() {
      super.onResume();
      refresh();
   }

   @Override
   public void onPageSelected(int position) {
      refresh();
   }

   @Override
   protected void specificRefresh() {
      notifications = GONotificationManager.from(getContext()).getNotifications();
      adapter.notifyDataSetChanged();
      // refresh can reach here from onPageSelected before onCreateView has run, while
      // statefullView is still null.
      if (statefullView != null) {
         statefullView.setState(notifications.isEmpty() ? 667 : 666);
      }
   }
}
