/*
 * Shows the maps known to GOMapManager as a list of cells, and opens the map screen that
 * FeatureHelper picks for a tapped map. When there are no maps, the list is hidden and a stateful
 * empty view is shown instead. Otherwise the fragment registers as a map change listener and
 * refills the adapter through the Handler when maps update. The instance is retained, so the
 * adapter and handler survive configuration changes while the view is rebuilt and the listener is
 * removed in onDestroyView.
 */
package com.allevan.android.goevent.modules.base.maplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pt.optimus.optimusalive2011.R;

public class MapsListFragment extends GOFragment implements AdapterView.OnItemClickListener,
        GOMapManager.OnMapChangeListener {

    public final static String ARGS_METRICS_NAME = "com.allevan.android.goevent.fragment.METRICS_NAME";

    private MapsListAdapter adapter;

    /**
     * A Handler made without a looper posts to the thread that constructed the fragment, and
     * onMapUpdated uses it to run adapter changes there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment survives configuration changes, but onCreateView still runs again and
        // builds a new adapter for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.go_list_with_state, container, false);

        List<Map> maps = GOMapManager.from(getContext()).getMapsList();

        adapter = new MapsListAdapter(getActivity(), maps);
        ListView list = (ListView)result.findViewById(android.R.id.list);
        GOColorManager.from(getContext()).removeDefaultListSeparatorColor(list);

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // With no maps, no change listener is registered, so this view keeps showing the empty
        // state for its whole lifetime.
        if (maps.size() == 0) {
            list.setVisibility(View.GONE);

            StatefulView stateView = (StatefulView)result.findViewById(R.id.stateful_view);
            stateView.setEmptyTitle(GOTextManager.from(getContext()).getString(50700));
            stateView.setEmptyImageResource("design_general_empty");
            stateView.setState(667);
            stateView.setVisibility(View.VISIBLE);
        } else {
            GOMapManager.from(getContext()).addOnMapChangeListener(this);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers it again with the next view.
        GOMapManager.from(getContext()).removeOnMapChangeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map map = adapter.getItem(position);

        if (map != null) {
            FeatureHelper.FragmentIntent intent = FeatureHelper.getIntentForMapParameters(getContext(),
                    String.valueOf(map.getId()));

            // ARGS_NO_TRANSITION_ANIMATION is inherited; it is set so the map screen opens without
            // the transition animation.
            intent.args.putBoolean(ARGS_NO_TRANSITION_ANIMATION,
                    true);

            this.startFragment(this, intent.getFragmentClass(), intent.args);
        }
    }

    @Override
    public String getMetricsViewName() {
        // Falls back to "/maps" when there are no arguments or they lack the metrics key.
        return (getArguments() != null && getArguments().containsKey(ARGS_METRICS_NAME)) ? getArguments()
                .getString(ARGS_METRICS_NAME) : "/maps";
    }

    @Override
    public void onMapUpdated() {
        // A list no longer attached has nothing left to refresh.
        if (getActivity() == null) return;
        // The list is read on the calling thread, and only the adapter update is moved onto the
        // handler's thread.
        final List<Map> maps = GOMapManager.from(getContext()).getMapsList();
        handler.post(new Runnable() {
            public void run() {
                // Clearing first replaces the contents instead of appending, so maps removed on
                // the manager side disappear from the list.
                adapter.clear();
                adapter.addAll(maps);
            }
        });
    }

    /**
     * Static, so it holds no reference to the fragment. The resource id 0 is never inflated,
     * because getView builds its own cells.
     */
    private static class MapsListAdapter extends ArrayAdapter<Map> {

        public MapsListAdapter(Context context, List<Map> mapList) {
            super(context, 0, mapList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context ctx = getContext();
            // Recycled views come only from this adapter, so the cast always sees a GOListViewCell
            // or null.
            GOListViewCell result = (GOListViewCell)convertView;

            if (result == null) {
                result = new GOListViewCell(ctx);
                // The size is set only on new cells; recycled cells already carry it.
                result.setSize(GOListViewCell.CellSize.Large);
            }

            Map item = getItem(position);
            result.setTitle(item.getName());
            if (item.hasOvelray()) {
                // Try-with-resources closes the thumbnail stream after decoding. An IOException
                // falls back to the same default drawable used for maps without an overlay.
                try (InputStream stream = GOMapManager.from(ctx).getThumbnail(ctx, item.getId())) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    result.getImageView().setImageBitmap(bitmap);
                } catch (IOException e) {
                    result.getImageView().setImageDrawable(
                            GOImageManager.from(ctx).getDesignDrawable(
                                    "maps_googlemap_default"));
                }
            } else {
                result.getImageView().setImageDrawable(
                        GOImageManager.from(ctx).getDesignDrawable(
                                "maps_googlemap_default"));
            }
            // Set on every bind, so new and recycled cells always crop the thumbnail the same way.
            result.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

            return result;
        }

    }

}
