/*
 * Shows a map's venues as markers on a Google map, optionally over custom image tiles, and, when
 * the map enables it, friends' positions from FriendsFinderManager. onCreateView reads the
 * arguments (map id, single venue infos, focused venue) and builds the footer, and
 * onActivityCreated adds a hidden MapFragment whose ready callback runs initMap, which sets up the
 * map and starts the venue cursor loader. onLoadFinished turns cursor rows into GOMarker entries
 * in mMarkerMap, frames the camera and reveals the map. onCameraChange does the first framing and
 * keeps the camera inside the overlay's zoom range and tiles. Taps from the map or the friends
 * picker fill one shared footer cell, and selecting either kind of marker deselects the earlier
 * selection.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOBackground;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.manager.map.model.VenueLocation;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.sqlite.SQLiteColumns;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.tag.MapTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.goframework.widget.GOListViewCellAccessorized;
import com.allevan.android.goevent.modules.base.detail.GODetailFragment;
import com.allevan.android.goevent.modules.base.schedule.venue.VenueScheduleListFragment;
import com.allevan.android.goevent.modules.googlemap.friends.managers.FriendsFinderManager;
import com.allevan.android.goevent.modules.googlemap.friends.models.Friend;
import com.allevan.android.goevent.modules.googlemap.friends.utils.RoundedImageTransformation;
import com.allevan.android.goevent.modules.googlemap.friends.views.FriendMarker;
import com.allevan.android.goevent.modules.googlemap.friends.views.GoMapFriendsPickerView;
import com.squareup.picasso.Picasso;

import greendroid.image.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pt.optimus.optimusalive2011.R;

/**
 * {@linkplain GoogleMapFragment} displays the venues of a map and, when enabled,
 * the positions of friends on a Google map.
 */

public class GoogleMapFragment extends GOFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener,
        GOMapManager.OnMapChangeListener,
        AbstractScheduleTagFormatter.OnTagFormatterListener,
        GOMapFilterBarView.FilterChangeListener,
        FriendsFinderManager.FriendFinderManagerListener,
        GoMapFriendsPickerView.GoMapFriendsPickerViewListener {

    private static final String TAG = GoogleMapFragment.class.getSimpleName();

    /**
     * Host activity kept from onAttach until onDetach; onFriendsListUpdated posts to its UI thread
     * and Picasso loads friend pictures with it, so both rely on the fragment being attached.
     */
    private Activity activity;
    /**
     * The metricsViewName for this fragment
     */
    private String metricsViewName;

    /*
     * Bundle extra data
     */

    /**
     * The extra data, used with key {@link #ARGS_SELECTED_TAG_ID}, is an integer identifier for a selected
     * tag, in the list of tagsfor this map.<br>
     */
    public static final String ARGS_SELECTED_TAG_ID = "com.allevan.android.goevent.fragment.ARGS_SELECTED_TAG_ID";
    /**
     * The extra data, used with key {@link #ARGS_FILTER_TAG_IDS}. This extra does dynamic filtering by tag.<br>
     */
    public static final String ARGS_FILTER_TAG_IDS = "com.allevan.android.goevent.fragment.ARGS_FILTER_TAG_IDS";
    /**
     * Tag ids passed to the MapTagFormatter together with ARGS_FILTER_TAG_IDS; they are read only
     * when a filter array is present.
     */
    public static final String ARGS_EXCLUDED_FROM_LIST_TAG_IDS = "com.allevan.android.goevent.fragment.ARGS_EXCLUDED_FROM_LIST_TAG_IDS";

    /**
     * Venue id looked up in the map's venue locations to give focusedVenueLocation; when absent,
     * the default of -1 is used for the lookup.
     */
    public static final String ARGS_FOCUSED_VENUE_ID = "com.allevan.android.goevent.fragment.ARGS_FOCUSED_VENUE_ID";

    /**
     * Builds the tag filter for the venue query and gives the tag for each cursor row; it is
     * created in initMap only when a map was found, so the loader and updateEmptyState depend on
     * that branch.
     */
    private MapTagFormatter tagFormatter;
    /************** MAP DATA ************/

    /**
     * The map object associated with this fragment
     */
    private GoogleMap googleMap;

    /**
     * Tile layer drawn from overlayProvider; null until an overlay is added, which lets
     * onMapUpdated choose between adding the layers and clearing this layer's tile cache.
     */
    private TileOverlay tileOverlay;

    /**
     * Container under the map that shows the selected marker's details and, for venue markers,
     * opens their detail or schedule screen when tapped.
     */
    private FrameLayout footerContainer;
    /**
     * Cell inside the footer; its tag holds the GOMarker whose details are shown, and the footer
     * click handler reads it back.
     */
    private GOListViewCellAccessorized footerCell;
    /**
     * Indicator that the footer can be tapped; shown only for venue markers whose detail type is
     * not NONE, outside the single-venue mode.
     */
    private ImageView clickableIcon;

    /**
     * The extra data, used with key {@link #ARGS_MAP_ID}, is an integer identifier for the map
     */
    public static final String ARGS_MAP_ID = "com.allevan.android.goevent.fragment.ARGS_MAP_ID";
    /**
     * Map model looked up by ARGS_MAP_ID; it stays null when the id is missing or unknown, which
     * switches the fragment to showing only the venue given by ARGS_VENUE_INFOS.
     */
    private Map map;

    /**
     * Venue to centre on, from ARGS_FOCUSED_VENUE_ID; when set, moveCameraToVenues frames it
     * instead of all venues.
     */
    private VenueLocation focusedVenueLocation;
    /**
     * Marker that addVenueMarker created for focusedVenueLocation; onCameraChange selects it on
     * the first framing.
     */
    private GOMarker focusedMarker;
    /**
     * The extra data, used with key {@link #ARGS_VENUE_INFOS}, is the information on the venue to show on
     * the map
     */
    public static final String ARGS_VENUE_INFOS = "com.allevan.android.goevent.fragment.ARGS_VENUE_INFOS";
    /**
     * Single venue passed in ARGS_VENUE_INFOS; when non-null the filter bar is hidden, the footer
     * is not clickable, and onLoadFinished keeps only the row with this venue's id.
     */
    private GOMarker.VenueInfos venueInfos;
    /**
     * The key for fetching the {@link MapFragment} that contains the map.
     */
    public static final String MAP_FRAGMENT_TAG_ID = "com.allevan.android.goevent.fragment.MAP_FRAGMENT_TAG_ID";

    /**
     * A HashMap a markers and ids, this is needed to find which marker was touched on a listener
     */
    protected HashMap<String, GOMarker> mMarkerMap = new HashMap<String, GOMarker>();

    /**
     * Filter bar holding the tag picker and, when enabled, the friends picker; this fragment
     * listens to both.
     */
    protected GOMapFilterBarView mFilterTabView;
    /**
     * The marker currently selected
     */
    protected GOMarker mSelectedMarker;
    /************** CONFIG DATA ************/

    private Boolean isAdvanced;

    /**
     * Zoom obtained once in moveCameraToVenues by fitting the map radius; later used as the
     * framing zoom and as the target when the camera drops below the overlay's minimum zoom.
     */
    private Float overlayZoom;

    /************** FRIENDS DATA ************/
    private HashMap<String,FriendMarker> friendMarkers;
    /**
     * Friend marker currently shown in the footer; a venue tap deselects it when no venue marker
     * is selected.
     */
    private FriendMarker selectedFriendMarker;
    /**
     * Right accessory of the footer cell that shows the walking time to the selected friend; it is
     * inflated only when the friend finder is active and no single venue is shown, and the venue
     * tap path checks it for null.
     */
    private LinearLayout friendFinderFooter;

    /************ STATS ***********/
    private StatefulView statefulView;
    /**
     * Holds the MapFragment; it is hidden together with the filter bar when the map has nothing to
     * show.
     */
    private FrameLayout mapContainer;

    /************** DATA ************/
    private String venuesIds;

    /********** LISTENER ******************/
    GoogleMap.CancelableCallback cameraCallback = new GoogleMap.CancelableCallback() {
        // Both end states clear cameraAnimating, which onCameraChange checks so that its own
        // corrective animations do not set off further corrections.
        @Override
        public void onFinish() {
            cameraAnimating = false;
        }
        @Override
        public void onCancel() {
            cameraAnimating = false;
        }
    };

    /**************** HELPERS *************/
    // Bounds used to move camera accordingly and include all of the venues in the visible screen
    private LatLngBounds.Builder venuesBounds = null;
    /**
     * Bounds of all friends with a known position; rebuilt on each friends list update and left
     * null when none has a position, because needToHideFriends calls build() on it.
     */
    private LatLngBounds.Builder friendsBounds = null;
    /**
     * True while a camera animation started here is running; set in moveCameraToVenues and when
     * recentring onto the overlay, and cleared by cameraCallback.
     */
    private Boolean cameraAnimating = false;
    /**
     * Becomes true on the first camera change; after that the first framing has been done, and
     * each finished venue load reframes the camera itself.
     */
    private Boolean needsInitialCamera = false;
    /**
     * Whether friend markers should be shown; applied to the markers that survive each friends
     * list update.
     */
    private Boolean friendsVisible = true;

    /**
     * Serves this map's overlay tiles by zoom and tile coordinates.
     */
    private OverlayTileProvider overlayProvider = new OverlayTileProvider(false);
    /**
     * Serves the same default tile for every coordinate; drawn beneath the overlay on maps without
     * a geolocated background.
     */
    private OverlayTileProvider defaultProvider = new OverlayTileProvider(true);


    // Used for coordinate calculations.
    private class MercatorProjection {

        /**
         * Point in the 256-unit world square at zoom 0, or a tile column and row when returned by
         * getTileCoordinates.
         */
        private class Point {
            public double x;
            public double y;

            public Point(double x, double y) {
                this.x = x;
                this.y = y;
            }


            @Override
            public String toString() {
                return "x : " + x + ", y : " + y;
            }
        }

        /**
         * Limits x to the given range; a null bound leaves that side open.
         */
        private double clamp(double x, Double min, Double max) {

            if (min != null) x = Math.max(x, min.doubleValue());
            if (max != null) x = Math.min(x, max.doubleValue());

            return x;
        }

        /**
         * Degrees to radians; for example 180 gives pi.
         */
        private double toRadians(double degrees) {
            return degrees * (Math.PI / 180);
        }


        /**
         * Centre of the 256 by 256 world square, where latitude 0 and longitude 0 land.
         */
        private Point origin;
        // Mercator Projection constants.
        private double pixelsPerLonDegree = 256.0 / 360.0;
        /**
         * Units per radian of longitude, 256 over 2 pi; it scales the latitude term so both axes
         * share one scale.
         */
        private double pixelsPerLonRadian = 256.0 / (2 * Math.PI);

        /**
         * The origin is set to (128, 128).
         */
        public MercatorProjection() {
            origin = new Point(256.0 / 2.0, 256.0 / 2.0);
        }

        /**
         * Projects a position to world coordinates at zoom 0: x grows linearly with longitude, and
         * y follows the Mercator formula and grows southward. For example latitude 0, longitude 90
         * gives x = 128 + 90 * 256 / 360 = 192 and y = 128.
         */
        private Point fromLatLngToPoint(LatLng latLng) {

            Point point = new Point(0, 0);

            // Get {x, y} at zoom 0
            point.x = origin.x + latLng.longitude * pixelsPerLonDegree;
            // The sine of the latitude is clamped to plus or minus 0.9999 because at exactly plus
            // or minus 1 the logarithm below divides by zero or takes log of zero, so the poles
            // would project to infinity.
            double siny = clamp(Math.sin(toRadians(latLng.latitude)), -0.9999d, 0.9999d);
            // The negative factor makes northern latitudes give smaller y, matching tile rows
            // counted from the top.
            point.y = origin.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelsPerLonRadian;

            return point;
        }

        /**
         * Returns the tile column and row containing latLng at the given integer zoom, in the form
         * a TileProvider's getTile expects.
         */
        public Point getTileCoordinates(LatLng latLng, int zoom) {

            Point at0 = fromLatLngToPoint(latLng);

            // World size doubles at each zoom level: at zoom 2 the scale is 4, so the zoom-0 point
            // (192, 128) becomes (768, 512), which falls in tile (3, 2).
            int scale = 1 << zoom;

            // Convert to map location
            Point at_z = new Point(at0.x * scale, at0.y * scale);

            // Convert to tile number
            return new Point(Math.floor(at_z.x / 256.0),
                    Math.floor(at_z.y / 256.0));
        }
    }

    public GoogleMapFragment() {
    }

    /**
     * Inflates the layout, reads the arguments into map, venueInfos and focusedVenueLocation,
     * picks the metrics view name, and builds the footer and the directions button; the Google map
     * itself arrives later, through onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.map_layout, container, false);

        mFilterTabView = (GOMapFilterBarView) layout.findViewById(R.id.filter_view);
        statefulView = (StatefulView)layout.findViewById(R.id.stateful_view);
        mapContainer = (FrameLayout) layout.findViewById(R.id.map_container);

        // The venue arguments set a metrics name first; a known map below overwrites it.
        venueInfos = (GOMarker.VenueInfos) getArguments().getSerializable(ARGS_VENUE_INFOS);
        if (venueInfos != null) {
            if (venueInfos.getVenueId() != null) {
                metricsViewName = String.format("/map/geoloc/venue/%d", venueInfos.getVenueId());
            } else {
                metricsViewName = "/map/geoloc/custom";
            }
        }

        // A missing map id leaves map null. With id 7 and no geolocated background the name
        // becomes /map/image/7; with a geolocated background and an overlay it becomes
        // /map/geoloc/image/7, and otherwise /map/geoloc/7.
        int mapId = getArguments().getInt(ARGS_MAP_ID, -1);
        if (mapId != -1) {
            map = GOMapManager.from(getContext()).getMaps().get(mapId);
            if (map != null) {
                focusedVenueLocation = map.getVenueLocations().get(getArguments().getInt(ARGS_FOCUSED_VENUE_ID, -1));
                if (!map.hasGeolocatedBackground()) {
                    metricsViewName = String.format("/map/image/%d", map.getId());
                } else if (map.hasOvelray()) {
                    metricsViewName = String.format("/map/geoloc/image/%d", map.getId());
                } else {
                    metricsViewName = String.format("/map/geoloc/%d", map.getId());
                }
            } else {
                Log.e(TAG, "Map with id " + mapId + " doesn't exist");
            }
        }

        footerContainer = (FrameLayout) layout.findViewById(R.id.map_footer);

        clickableIcon = (ImageView)layout.findViewById(R.id.is_clickable);
        // Tints the clickable indicator with the list cell title colour from the colour manager.
        clickableIcon.setColorFilter(GOColorManager.from(getContext()).getColor("list_cell_title"));

        footerCell = new GOListViewCellAccessorized(getContext());
        // Index 0 makes the cell the container's first child, drawn beneath the others.
        footerContainer.addView(footerCell, 0);

        footerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onMarkerClick sets the tag only for venue markers; friend selections make the
                // container unclickable instead, so this handler acts on venues.
                if (footerCell.getTag() != null) {
                    GOMarker marker = (GOMarker) footerCell.getTag();
                    Bundle args = new Bundle();

                    // The detail type comes from the DetailViewType column of the venue query:
                    // DETAIL opens the venue detail screen, SCHEDULE opens the venue's schedule
                    // list, and any other value does nothing. Both screens are passed
                    // EXTRA_HIDE_LOCATE_ON_MAP set to true.
                    if (marker.getVenueDetailType() == SQLiteColumns.Venue.DetailType.DETAIL.getType()) {
                        args.putInt(GODetailsIntent.EXTRA_GOEVENT_ID, marker.getVenueId());
                        args.putInt(GODetailsIntent.EXTRA_GOEVENT_TYPE, GOUtils.BaseType.VENUE);
                        args.putBoolean(GODetailFragment.EXTRA_HIDE_LOCATE_ON_MAP, true);
                        Intent venueIntent = FeatureHelper.createModalFragmentActivity(getContext(),
                                DetailViewConfiguration.getDetailClassForType(GOUtils.BaseType.VENUE), args);
                        startActivity(venueIntent);

                    } else if (marker.getVenueDetailType() == SQLiteColumns.Venue.DetailType.SCHEDULE.getType()) {
                        args.putInt(VenueScheduleListFragment.EXTRA_VENUE_ID, marker.getVenueId());
                        args.putBoolean(VenueScheduleListFragment.EXTRA_HAS_DATA, true);
                        args.putBoolean(GODetailFragment.EXTRA_HIDE_LOCATE_ON_MAP, true);

                        Intent scheduleIntent = FeatureHelper.createModalFragmentActivity(getContext(),
                        VenueScheduleListFragment.class, args);

                        startActivity(scheduleIntent);
                    }
                }
            }
        });
        // Lets focus go to the footer's children before the container itself.
        footerContainer.setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);

        // The directions button appears when there is no map, meaning a single venue is shown, or
        // when a single venue sits on a geolocated map; openDirections needs exactly one
        // destination.
        if (map == null || (venueInfos != null && map.hasGeolocatedBackground())) {

            ImageView launchGPS = new ImageView(getContext());
            launchGPS.setImageDrawable(new AutoColorDrawableAutoPressed(getContext(), "ic_action_bar_itinerary", "menubar_global"));
            launchGPS.setId(R.id.action_bar_itinerary);
            launchGPS.setContentDescription(GOTextManager.from(getContext()).getString(100602));

            launchGPS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDirections();
                }
            });

            // The button goes into the menu bar's right slot.
            getMenuBar().setCustomRightButton(launchGPS);
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GOBackground.setBackground(getActivity());

        // A new MapFragment replaces the container's content. It starts hidden so the empty map is
        // not seen before the venues load, and it is shown in onLoadFinished or, for a lone venue,
        // in initMap.
        MapFragment mapFragment = new MapFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.map_container, mapFragment, MAP_FRAGMENT_TAG_ID);
        transaction.hide(mapFragment);
        // Allowing state loss keeps the commit from throwing if the activity has already saved its
        // state.
        transaction.commitAllowingStateLoss();

        // The map arrives asynchronously, so googleMap stays null until this callback runs, and
        // all setup that needs it starts here.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                GoogleMapFragment.this.googleMap = googleMap;
                GoogleMapFragment.this.googleMap.setOnCameraChangeListener(GoogleMapFragment.this);

                initMap();

                // Location permission is requested when no map is set, or on a geolocated map that
                // either has the friend finder off or shows a single venue; on the full map in
                // friend finder mode no request is made here.
                if (GoogleMapFragment.this.map == null ||
                        (GoogleMapFragment.this.map.hasGeolocatedBackground() && (!GoogleMapFragment.this.map.isFriendFinderActivated() || GoogleMapFragment.this.venueInfos != null))) {
                    PermissionHelper.with(getActivity()).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionHelper.RequestPermissionListener() {
                        @Override
                        public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
                        }

                        @Override
                        public void onRequestPermissionsRefused(int requestCode, String[] permissions, int[] grantResults) {
                            // On refusal, and likewise when more explanation is needed, the
                            // my-location layer and its button are turned off; granting changes
                            // nothing because initMap already enabled them.
                            GoogleMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                            GoogleMapFragment.this.googleMap.setMyLocationEnabled(false);
                        }

                        @Override
                        public void moreExplanationsNeeded(String permission, int requestCode) {
                            GoogleMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                            GoogleMapFragment.this.googleMap.setMyLocationEnabled(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets up googleMap once it is ready. With a map, it prepares the friend finder UI, map type,
     * overlay layers, tag formatter and empty state, then either selects the tag from
     * ARGS_SELECTED_TAG_ID or starts the venue loader. With no map but with venueInfos, it places
     * one marker, shows it and the MapFragment, and centres the camera at zoom 15.
     */
    public void initMap() {
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        if (map != null) {

            // The friend finder UI is set up only for a full map, not when a single venue is
            // shown; friendMarkers is created only in this case.
            if(map.isFriendFinderActivated() && venueInfos == null) {
                friendFinderFooter = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.friends_finder_right_footer_view, null);
                footerCell.setRightAccessoryView(friendFinderFooter);
                friendFinderFooter.setVisibility(View.GONE);

                mFilterTabView.setFriendFinderActivated(true);
                mFilterTabView.initFriendFinderPicker();
                mFilterTabView.setFriendFinderPickerListener(this);
                // Listen to friends finder manager for list update
                FriendsFinderManager.from(getContext()).addListener(this);

                friendMarkers = new HashMap<String, FriendMarker> ();
            }

            // Taps on venue markers and on friend markers both go through onMarkerClick.
            googleMap.setOnMarkerClickListener(this);

            // Advanced mode turns on the tag picker and, with an overlay, keeps the base map
            // visible under it.
            isAdvanced = GOConfigManager.from(getContext()).getBoolean("map_is_advanced");

            // Geolocated maps show the normal base map with location and compass; image-only maps
            // hide the base map and those controls.
            if (map.hasGeolocatedBackground()) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(false);
            }

            // Draws the friend finder area as a circle of getCenterRadius around the map centre;
            // CircleOptions takes the radius in metres.
            if(map.isFriendFinderActivated()) {
                googleMap.addCircle(new CircleOptions().center(new LatLng(map.getCenterLatitude(), map.getCenterLongitude()))
                        .radius(map.getCenterRadius())
                        .strokeColor(0xFFFF0000)
                        .fillColor(0x88FF0000));
            }

            GOMapManager.from(getContext()).addOnMapChangeListener(this);

            // Venue id list of this map; it goes into the loader's SQL IN clause and into the tag
            // formatter.
            venuesIds = GOMapManager.from(getContext()).getVenuesIds(map);
            int[] filteredTagsId = getArguments().getIntArray(ARGS_FILTER_TAG_IDS);

            // With filter tag ids in the arguments, the formatter is built from them and the
            // optional excluded ids; otherwise it is built from the venue ids alone.
            if (filteredTagsId != null) {
                int[] excludeFromListTagsId = getArguments().getIntArray(ARGS_EXCLUDED_FROM_LIST_TAG_IDS);
                tagFormatter = new MapTagFormatter(getContext(), this, filteredTagsId, excludeFromListTagsId, venuesIds, isAdvanced);
            } else {
                tagFormatter = new MapTagFormatter(getContext(), this, venuesIds, isAdvanced);
            }


            // Filter bar: the tag picker in advanced mode; otherwise the bar is hidden unless the
            // friends picker needs it.
            if (isAdvanced) {
                mFilterTabView.initTagTagPicker(tagFormatter);
                mFilterTabView.setFilterChangeListener(this);
            }
            else if(!map.isFriendFinderActivated()){
                mFilterTabView.setVisibility(View.GONE);
            }

            // Overlay tiles sit at zIndex 2; on maps without a geolocated background, the default
            // tile layer at zIndex 1 fills the area beneath them.
            if (map.hasOvelray()) {

                // Outside advanced mode the base map is switched off even on geolocated maps,
                // leaving only the overlay.
                if (!isAdvanced) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                }
                tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(overlayProvider)
                        .zIndex(2));

                if (!map.hasGeolocatedBackground()) {
                    googleMap.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(defaultProvider)
                            .zIndex(1));
                }
            }

            // Sets up the placeholder shown when the map has neither an overlay nor a geolocated
            // background, which is the case passed to updateEmptyState.
            statefulView.setState(667);
            statefulView.setEmptyTitle(GOTextManager.from(getContext()).getString(50700));
            statefulView.setImageResources("design_general_empty");
            updateEmptyState(!map.hasOvelray() && !map.hasGeolocatedBackground());
        }
        else {
            Log.e(TAG, "Map with id " + getArguments().getInt(ARGS_MAP_ID) + " doesn't exist");
        }

        if (venueInfos != null) {

            // No map model: only the venue from venueInfos is shown. This listener always returns
            // true, which stops the map's default camera move and info window on tap.
            if (map == null) {
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        GoogleMapFragment.this.onMarkerClick(marker);
                        return true;
                    }
                });

                // The marker is registered before onMarkerClick so that the lookup by marker id
                // finds it and fills the footer.
                GOMarker marker = GOMarker.create(googleMap, venueInfos);
                mMarkerMap.put(marker.getId(), marker);
                onMarkerClick(marker.getMarker());
                marker.setSelected(getContext(), true);
                mSelectedMarker = marker;

                // No loader runs in this case, so the hidden MapFragment is shown here.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.show(getFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG_ID));
                transaction.commitAllowingStateLoss();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(venueInfos.getLatitude(), venueInfos.getLongitude()))
                        .zoom(15)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            // The filter bar is hidden for any single-venue display.
            mFilterTabView.setVisibility(View.GONE);
        }

        if(map != null) {
            // With a preselected tag, its position in the formatter's list is passed to the
            // picker's click handler; otherwise loader 768, the same id that onSelectTagFilter
            // restarts, is started directly.
            int selectedTagId = getArguments().getInt(ARGS_SELECTED_TAG_ID, -1);
            if (selectedTagId != -1) {
                int pos = tagFormatter.getTagList().indexOf(GOTagManager.from(getContext()).getTag(GOUtils.BaseType.VENUE, selectedTagId));
                mFilterTabView.getTagPickerView().onItemClick(pos);
            } else {
                getLoaderManager().restartLoader(768, null, this);
            }
        }
    }

    /**
     * Clears the map and markers, flushes the image cache, and unregisters from the map and
     * friends finder managers so they stop calling back into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (googleMap != null) {
            googleMap.clear();
        }
        mMarkerMap.clear();
        if (mSelectedMarker != null) {
            mSelectedMarker = null;
        }
        ImageCache.from(getContext()).flush();
        GOMapManager.from(getContext()).removeOnMapChangeListener(this);
        if(map!=null && map.isFriendFinderActivated()) {
            FriendsFinderManager.from(getContext()).removeListener(this);
            if(mFilterTabView.getFriendsPickerView() !=null) {
                FriendsFinderManager.from(getContext()).removeListener(mFilterTabView.getFriendsPickerView().getFriendFinderManagerListener());
            }
        }
    }

    /**
     * Falls back to NO_ANALYTICS when neither a venue nor a known map set a name.
     */
    @Override
    public String getMetricsViewName() {
        return metricsViewName != null ? metricsViewName : "NO_ANALYTICS";
    }


    /**
     * Handles taps on venue markers and friend markers, found by marker id in mMarkerMap or
     * friendMarkers. Either path deselects the earlier selection and fills the footer. Returns
     * true to consume the tap, and false for unknown markers so the map applies its default
     * behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mMarkerMap.get(marker.getId()) != null) {

            GOMarker goMarker = mMarkerMap.get(marker.getId());
            // Remove the current selected item if there is one
            if (mSelectedMarker != null) {
                mSelectedMarker.setSelected(getContext(), false);
            } else if (selectedFriendMarker != null) {
                selectedFriendMarker.setSelected(false);
                selectedFriendMarker = null;
            }
            // Set the new one and update its info
            mSelectedMarker = goMarker;
            goMarker.setSelected(getContext(), true);

            if (friendFinderFooter != null) {
                friendFinderFooter.setVisibility(View.GONE);
            }
            footerContainer.setVisibility(View.VISIBLE);
            footerCell.setTitle(goMarker.getVenueTitle());
            footerCell.setSubtitle(goMarker.getVenueSubtitle());
            footerCell.setTag(goMarker);

            // The thumbnail is loaded from the venue photo suffix; without a suffix the image view
            // is hidden.
            if (!TextUtils.isEmpty(goMarker.getVenuePhotoSuffix())) {

                GOImageManager.from(getContext())
                        .setThumbnailImage(footerCell.getImageView(),
                                GOUtils.BaseType.VENUE,
                                goMarker.getVenueId(),
                                goMarker.getVenuePhotoSuffix());
            } else {
                footerCell.hideImageView();
            }

            // The footer tap and its indicator need a detail type other than NONE and the full map
            // mode.
            clickableIcon.setVisibility((goMarker.getVenueDetailType() != SQLiteColumns.Venue.DetailType.NONE.getType()) && venueInfos == null ? View.VISIBLE : View.GONE);
            footerContainer.setClickable((goMarker.getVenueDetailType() != SQLiteColumns.Venue.DetailType.NONE.getType()) && venueInfos == null);
        } else if(friendMarkers.get(marker.getId())!=null) {
            FriendMarker friendMarker= friendMarkers.get(marker.getId());

            if(selectedFriendMarker!=null) {
                selectedFriendMarker.setSelected(false);
            } else if(mSelectedMarker!=null) {
                mSelectedMarker.setSelected(getContext(), false);
                mSelectedMarker = null;
            }

            selectedFriendMarker = friendMarker;
            friendMarker.setSelected(true);

            // The walking time needs the device location; without a fix the distance line is
            // hidden.
            if(googleMap.getMyLocation()!=null) {
                friendFinderFooter.setVisibility(View.VISIBLE);

                float[] distanceResult= new float[1];

                Location.distanceBetween(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude(),
                        friendMarker.getFriend().getPostion().latitude, friendMarker.getFriend().getPostion().longitude,
                        distanceResult);
                // Under 25 metres a fixed text is shown. Otherwise minutes = floor(distance * 60 /
                // 2500): 1000 m gives 24 and 1300 m gives floor(31.2) = 31.
                if(distanceResult[0] <25) {
                    String distanceTimeString = GOTextManager.from(getContext()).getString(106523);
                    ((TextView) friendFinderFooter.findViewById(R.id.friends_finder_distance_time_text)).setText(distanceTimeString);
                } else {
                    // We do quick maths considering a 2.5 km/h of walk speed
                    int minutes = (int) Math.floor((distanceResult[0] * 60) / 2500 );
                    String distanceTimeString = GOTextManager.from(getContext()).getStringQuantity(106530,minutes,minutes);
                    ((TextView) friendFinderFooter.findViewById(R.id.friends_finder_distance_time_text)).setText(distanceTimeString);
                }
            } else {
                friendFinderFooter.setVisibility(View.GONE);
            }

            footerContainer.setVisibility(View.VISIBLE);
            clickableIcon.setVisibility(View.GONE);
            footerCell.setTitle(friendMarker.getFriend().getName());
            footerCell.setSubtitle(GCDateUtils.friendFinderLastLocationIntervalFromNow(getContext(),friendMarker.getFriend().getLastLocationUpdateDate()));
            // The picture is loaded with the host activity and rounded by
            // RoundedImageTransformation.
            Picasso.with(activity).load(friendMarker.getFriend().getPicture()).transform(new RoundedImageTransformation()).into(footerCell.getImageView());
            // A friend selection cannot open anything, so the container is made unclickable while
            // the footer cell keeps any earlier venue tag.
            footerContainer.setClickable(false);
        } else {
            // Unknown marker: the tap is not consumed.
            return false;
        }


        return true;
    }

    /**
     * A change of tag filter reloads the venues through loader 768.
     */
    @Override
    public void onSelectTagFilter() {
        getLoaderManager().restartLoader(768, null, this);
    }

    @Override
    public void onTagFormatterInitialized(ListTagFormatter tagFormatter) {
    }

    /**
     * Builds the venue query for this map's venue ids. DetailViewType is 0 when the venue has a
     * photo, a description or a link, else 1 when it can associate shows, else -1; Landmark
     * carries can_associate_shows. %3$s takes the third format argument, venuesIds, so the two
     * zeros only fill positions one and two. The query text with its ##TAG_FILTER## marker and the
     * formatter are both handed to GOSQLiteCursorLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new GOSQLiteCursorLoader(
                getContext(),
                String.format(Locale.US,
                        "SELECT Venues._id              AS Id, " +
                                "Venues.title            AS Title, " +
                                "Venues.subtitle         AS Subtitle, " +
                                "Venues.photo_suffix     AS PhotoSuffix, " +
                                "Venues.gps_latitude     AS Latitude, " +
                                "Venues.gps_longitude    AS Longitude, " +
                                "0            AS VenueDistance, " +
                                "Venues.tags AS Tags, " +
                                "Venues.can_associate_shows AS Landmark, " +
                                "CASE WHEN Venues.photo_suffix IS NOT NULL OR Venues.description IS NOT NULL OR Venues.link1 IS NOT NULL OR Venues.link2 IS NOT NULL THEN 0 ELSE CASE WHEN Venues.can_associate_shows = 1 THEN 1 ELSE -1 END END AS DetailViewType " +
                                "FROM Venues " +
                                "WHERE Venues._id IN (%3$s) ##TAG_FILTER##",
                        0, 0, venuesIds), tagFormatter, true, null, null);
    }

    /**
     * Replaces all venue markers with the loaded rows: old markers are hidden and dropped, then
     * each row adds a marker. Afterwards it reframes the camera once the first framing has
     * happened, opens the footer for a lone venue, and reveals the MapFragment if it is still
     * hidden.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Earlier markers are hidden and forgotten before the new rows are added.
        for (GOMarker marker : mMarkerMap.values()) {
            marker.setVisible(false);
        }
        mMarkerMap.clear();

        if (cursor != null) {

            // The bounds builder is created only when the cursor has rows, and addVenueMarker
            // relies on it being non-null.
            if (cursor.getCount() > 0)
                venuesBounds = new LatLngBounds.Builder();

            while (cursor.moveToNext()) {
                int venueId = GCCursor.getInt(cursor, "Id");
                // With a venue id in venueInfos, rows are skipped until that venue is found, and
                // the loop stops after adding it.
                if (venueInfos != null && venueInfos.getVenueId() != null) {
                    if (venueId == venueInfos.getVenueId()) {
                        addVenueMarker(venueId, cursor);
                        break;
                    }
                } else {
                    addVenueMarker(venueId, cursor);
                }
            }

            cursor.close();
        }

        // Before the first camera change the framing is left to onCameraChange; after it, each
        // load frames the new markers.
        if (needsInitialCamera) {
            moveCameraToVenues();
        }

        // For a lone venue the footer opens on its marker, the only entry in mMarkerMap.
        if (venueInfos != null && venueInfos.getVenueId() != null && !mMarkerMap.isEmpty()) {
            footerContainer.setVisibility(View.VISIBLE);
            onMarkerClick(mMarkerMap.values().iterator().next().getMarker());
        } else {
            footerContainer.setVisibility(View.GONE);
        }

        // Shows the MapFragment when the first load finishes.
        if (getFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG_ID).isHidden()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.show(getFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG_ID));
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Adds one venue marker from the current cursor row. The position comes from the map's
     * VenueLocation override coordinates, not from the query's Latitude and Longitude columns, and
     * is added to venuesBounds. Title, subtitle, photo, detail type, landmark flag and tag come
     * from the row. The marker is stored by its id and starts unselected.
     */
    private void addVenueMarker(int venueId, Cursor cursor) {
        // venueId must have an entry in the map's venue locations, since getLatitudeOverride is
        // called on the result.
        VenueLocation venueLocation = map.getVenueLocations().get(venueId);
        LatLng venueLatLng = new LatLng(venueLocation.getLatitudeOverride(), venueLocation.getLongitudeOverride());
        // venuesBounds is set here because this method is only reached when the cursor has rows.
        venuesBounds.include(venueLatLng);
        GOMarker marker = GOMarker.create(googleMap, venueLatLng);
        marker.setVenueId(venueId);
        marker.setVenueTitle(GCCursor.getString(cursor, "Title"));
        marker.setVenueSubtitle(GCCursor.getString(cursor, "Subtitle"));
        marker.setVenuePhotoSuffix(GCCursor.getString(cursor, "PhotoSuffix"));
        marker.setVenueDetailType(GCCursor.getInt(cursor, "DetailViewType"));
        marker.setLandmark(GCCursor.getInt(cursor, "Landmark") == 1);

        // Tag for the cursor's current row, which must still point at this venue.
        marker.setTag((GOTagManager.VenueTag) tagFormatter.getTagCurrentItem(getContext(), cursor));
        marker.setVisible(true);

        mMarkerMap.put(marker.getId(), marker);
        // Remembers the marker for the focused venue so onCameraChange can select it.
        if (focusedVenueLocation != null && focusedVenueLocation.getVenueId() == venueId) {
            focusedMarker = marker;
        }
        // New markers start unselected; selection comes only through onMarkerClick.
        marker.setSelected(getContext(),false);

    }

    /**
     * Called by GOMapManager when map data changes. It reloads the map model, then on the main
     * looper either adds the overlay layers if the map has gained an overlay or clears the
     * existing overlay's cached tiles so they are fetched again, and finally refreshes the empty
     * state.
     */
    @Override
    public void onMapUpdated() {
        map = GOMapManager.from(getContext()).getMaps().get(getArguments().getInt(ARGS_MAP_ID));

        // Posted to the main looper because the GoogleMap and view calls below must run on the
        // main thread.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Layers are added in the same order and with the same z-indices as in initMap.
                if (tileOverlay == null) {
                    if (map.hasOvelray()) {
                        if (!map.hasGeolocatedBackground()) {
                            googleMap.addTileOverlay(new TileOverlayOptions()
                                    .tileProvider(defaultProvider)
                                    .zIndex(1));
                        }

                        tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                                .tileProvider(overlayProvider)
                                .zIndex(2));
                    }
                } else {
                    tileOverlay.clearTileCache();
                }
                updateEmptyState(!map.hasOvelray() && !map.hasGeolocatedBackground());
            }
        });
    }

    /**
     * Opens turn-by-turn directions from the device location to the venue. The navigation URI is
     * used when an installed app resolves it, otherwise the web directions URL; a missing location
     * or an ActivityNotFoundException shows an error toast.
     */
    private void openDirections() {
        // There is no location when the my-location layer is off or has no fix yet.
        Location currentLocation = googleMap.isMyLocationEnabled() ? googleMap.getMyLocation() : null;
        boolean hasErr = currentLocation == null;

        if (!hasErr) {
            double endLat;
            double endLng;
            // Destination: the lone venue when there is no map, otherwise the first marker that
            // mMarkerMap's iterator yields, which is the only one in single-venue mode.
            if (map == null) {
                endLat = venueInfos.getLatitude();
                endLng = venueInfos.getLongitude();
            } else {
                Marker marker = mMarkerMap.values().iterator().next().getMarker();
                endLat = marker.getPosition().latitude;
                endLng = marker.getPosition().longitude;
            }

            // Locale.US keeps a dot as the decimal separator in %f, for example 38.7 rather than
            // 38,7 under a comma locale; %f prints six decimals.
            final String BROWSER_DIRECTIONS_URL = String.format(Locale.US, "http://maps.google.com/maps?" +
                            "f=d&source=s_d&saddr=%f,%f&daddr=%f,%f" +
                            "&hl=%s" +
                            "&mra=ltm&ttype=dep&noexp=0&noal=0&sort=def&ie=UTF8",
                    currentLocation.getLatitude(), currentLocation.getLongitude(), endLat, endLng,
                    GOLocaleManager.from(getContext()).getLanguageStringCode());

            final String DIRECTIONS_URL = String.format(Locale.US, "google.navigation:q=%f,%f&mode=d", endLat, endLng);


            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DIRECTIONS_URL));
                // resolveActivity returns null when no installed app handles the navigation URI.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BROWSER_DIRECTIONS_URL));
                    startActivity(intent);
                }
                GOMetricsManager.from(getContext()).sendEvent("external_maps",
                        "open", null, null);

            } catch (ActivityNotFoundException e) {
                hasErr = true;
            }
        }

        if (hasErr) {
            GCToastUtils.showShortToast(getContext(), GOTextManager.from(getContext()).getString(102716), "ERROR_DEFAULT");
        }
    }

    /**
     * The first camera change after the map is ready triggers the initial framing and selects the
     * focused venue. On overlay maps, later changes are ignored while a correction animates;
     * otherwise a zoom above the overlay maximum is pulled back. On image-only maps the camera
     * also returns to overlayZoom when below the overlay minimum, and recentres on the map centre
     * when the tile under its target is empty.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        if (map != null) {
            if (!needsInitialCamera) {
                needsInitialCamera = true;
                moveCameraToVenues();

                // Without its marker yet, the venue load selects the focused venue.
                if(focusedVenueLocation != null && focusedMarker != null) {
                    onMarkerClick(focusedMarker.getMarker());
                    focusedMarker.setSelected(getContext(), true);
                }
            } else if (map != null && map.hasOvelray() && !cameraAnimating) {

                // A zoom above the overlay's maximum is animated back to it over 1000 ms.
                if (cameraPosition.zoom > map.getOverlayMaxZoomLevel()) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(map.getOverlayMaxZoomLevel()), 1000, cameraCallback);
                } else if (!map.hasGeolocatedBackground() && map.hasOvelray()) {

                    // Tile under the camera target at the truncated zoom; for example zoom 14.7 is
                    // read as 14.
                    MercatorProjection.Point projection = new MercatorProjection().getTileCoordinates(cameraPosition.target, (int) cameraPosition.zoom);

                    // Loads that tile synchronously through the overlay provider; the identity
                    // check against emptyTile below tells whether the overlay covers this spot.
                    Tile tile = overlayProvider.getTile((int) projection.x, (int) projection.y, (int) cameraPosition.zoom);

                    CameraPosition position = null;

                    Boolean needsToFitOverlay = false;
                    // Below the overlay's minimum zoom the camera keeps its target but returns to
                    // overlayZoom.
                    if(cameraPosition.zoom < map.getOverlayMinZoomLevel()) {
                        needsToFitOverlay = true;
                        position = new CameraPosition.Builder().target(cameraPosition.target).zoom(overlayZoom).build();
                    }

                    // No overlay tile here: the camera recentres on the map centre, at overlayZoom
                    // if the zoom was also too low, otherwise at the current zoom.
                    if (tile == overlayProvider.emptyTile) {
                        cameraAnimating = true;
                        if(!needsToFitOverlay) {
                            position = new CameraPosition.Builder().target(new LatLng(map.getCenterLatitude(), map.getCenterLongitude())).zoom(cameraPosition.zoom).build();
                        } else {
                            position = new CameraPosition.Builder().target(new LatLng(map.getCenterLatitude(), map.getCenterLongitude())).zoom(overlayZoom).build();
                        }
                    }

                    if (position != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), cameraCallback);
                    }
                }
            }
        }
    }

    /**
     * Sets the starting framing. In order of priority: the focused venue at overlayZoom, else all
     * loaded venues with 100 px padding, else the map centre at overlayZoom when both centre
     * coordinates are non-zero.
     */
    private void moveCameraToVenues() {

        cameraAnimating = true;
        // overlayZoom is computed once. The camera is snapped with zero padding to bounds of the
        // map's radius around the focused venue or the map centre, and the zoom that results is
        // kept for later framing and clamping.
        if(overlayZoom ==null) {
            if(focusedVenueLocation!=null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(computeBoundsAround(new LatLng(focusedVenueLocation.getLatitudeOverride(),focusedVenueLocation.getLongitudeOverride()), map.getCenterRadius()),0));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(computeBoundsAround(new LatLng(map.getCenterLatitude(), map.getCenterLongitude()), map.getCenterRadius()),0));
            }
            overlayZoom = googleMap.getCameraPosition().zoom;
        }
        if(focusedVenueLocation!=null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(focusedVenueLocation.getLatitudeOverride(),focusedVenueLocation.getLongitudeOverride()), overlayZoom), cameraCallback);
        }
        else if (venuesBounds != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(venuesBounds.build(), 100), cameraCallback);
        } else if (map.getCenterLatitude() != 0 && map.getCenterLongitude() != 0) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(map.getCenterLatitude(), map.getCenterLongitude()), overlayZoom), cameraCallback);
        }
    }

    /**
     * Bounds of the four points at distance radius to the north, east, south and west of center,
     * at headings 0, 90, 180 and 270.
     */
    private LatLngBounds computeBoundsAround(LatLng center, double radius) {
        return new LatLngBounds.Builder()
                .include(GoogleMapUtils.computeOffset(center, radius, 0))
                .include(GoogleMapUtils.computeOffset(center, radius, 90))
                .include(GoogleMapUtils.computeOffset(center, radius, 180))
                .include(GoogleMapUtils.computeOffset(center, radius, 270))
                .build();
    }

    /**
     * TileProvider that reads tiles from GOMapManager: map tiles by map id, zoom, x and y, or the
     * default tile for every request when useDefaultTile is true. A failed read gives this
     * provider's emptyTile, which onCameraChange compares against by identity.
     */
    private class OverlayTileProvider implements TileProvider {

        /**
         * Zero-size tile with no data, returned whenever no tile could be read.
         */
        private final Tile emptyTile = new Tile(0, 0, new byte[0]);

        private Boolean useDefaultTile;

        public OverlayTileProvider(Boolean useDefaultTile) {
            this.useDefaultTile = useDefaultTile;
        }

        /**
         * Called by the map for each visible tile, and directly by onCameraChange.
         */
        @Override
        public Tile getTile(int x, int y, int zoom) {
            Tile tile = loadTile(x, y, zoom);
            return (tile != null ? tile : emptyTile);
        }

        /**
         * Reads the stream to its end in 16 KiB chunks and returns the bytes, or null on an
         * IOException or OutOfMemoryError; both streams are closed in the finally block.
         */
        private byte[] readStreamToBytes(final InputStream inputStream) {

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[0x4000];

            try {
                while (true) {
                    int n = inputStream.read(buffer, 0, buffer.length);
                    if (n == -1) {
                        break;
                    }
                    os.write(buffer, 0, n);
                }
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignored) {
                }
                try {
                    if (os != null) os.close();
                } catch (Exception ignored) {
                }
            }
            // A ByteArrayOutputStream keeps its data after close, so toByteArray still returns the
            // full content.
            return os.toByteArray();
        }

        private Tile loadTile(int x, int y, int zoom) {

            Tile tile = null;
            InputStream inputStream;

            try {
                // An IOException while opening the stream gives null, which getTile turns into
                // emptyTile.
                inputStream = !useDefaultTile ? GOMapManager.from(getContext()).getStreamToTile(map.getId(), zoom, x, y) : GOMapManager.from(getContext()).getDefaultTile();
            } catch (IOException e) {
                return tile;
            }

            byte[] data = readStreamToBytes(inputStream);
            if (data != null) {
                // Tiles are declared as 256 by 256 pixels, the size the Mercator helper also
                // assumes; the bytes are the encoded image.
                tile = new Tile(256, 256, data);
            }
            return tile;
        }

    }
///////////////////////////////// FRIENDS FINDER MANAGEMENT ///////////////////////////////////////
    @Override
    public void onLocationProviderChanged() {
    }

    @Override
    public void onFacebookUserFriendPermissionChanged(FriendsFinderManager.FacebookFriendsFinderStatus facebookFriendsFinderStatus) {
    }

    /**
     * Syncs friend markers with the latest list. It logs the count, then on the UI thread updates
     * existing markers matched by upid, creates markers for new friends with positions, removes
     * markers for friends who are gone or have no position, and rebuilds friendsBounds. Matching
     * uses nested loops, so the cost grows with the number of friends times the number of markers.
     */
    @Override
    public void onFriendsListUpdated(final List<Friend> friends) {
        GOMetricsManager.from(getContext())
                .sendEvent("feature_friends_finder","update_friends_markers",String.valueOf(friends.size()),null);
        // Marker changes run on the host activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Add markers or move them or signal them as no longer in the boundaries
                // Create marker bounds to move the camera in order to have all the friends in the screen stiched well
                // (none while no friend has a position, as build() throws on an empty builder)
                friendsBounds = null;
                for(Friend friend : friends) {
                    if(friend.getPostion()!=null) {
                        if (friendsBounds == null) friendsBounds = new LatLngBounds.Builder();
                        friendsBounds.include(friend.getPostion());
                        Boolean markerFound = false;
                        // A marker already present with the same upid gets the new data instead of
                        // a second marker being created.
                        for(FriendMarker friendMarker : friendMarkers.values()) {
                            if(friendMarker.getFriend().getUpid().equals(friend.getUpid())) {
                                friendMarker.updateFriendInfos(friend);
                                markerFound = true;
                                break;
                            }
                        }
                        // No marker was found, create one
                        if(!markerFound) {
                            FriendMarker friendMarker = FriendMarker.create(activity, googleMap, friend);
                            friendMarkers.put(friendMarker.getId(),friendMarker);
                        }
                    }
                }
                // Now move out markers that are no longer in the list
                Iterator<FriendMarker> friendMarkerIterator = friendMarkers.values().iterator();
                // The second pass drops markers whose friend is no longer in the list or has lost
                // their position.
                while(friendMarkerIterator.hasNext()) {
                    FriendMarker friendMarker = friendMarkerIterator.next();
                    Boolean markerFound = false;
                    for(Friend friend : friends) {
                        if (friend.getPostion() != null && friendMarker.getFriend().getUpid().equals(friend.getUpid())) {
                            markerFound = true;
                            break;
                        }
                    }
                    if(!markerFound) {
                        friendMarker.getMarker().remove();
                        friendMarkerIterator.remove();
                        // Hides the footer when the removed marker was the selected one.
                        if(selectedFriendMarker != null && TextUtils.equals(friendMarker.getId(), selectedFriendMarker.getId())) {
                            footerContainer.setVisibility(View.GONE);
                        }
                    } else {
                        // Kept markers follow the friends picker's current hide state.
                        friendMarker.getMarker().setVisible(friendsVisible);
                    }
                }

                // Reports the full list size, counting friends without a position.
                FriendsFinderManager.from(getContext()).updateMaxFriendOnMap(friends.size());
            }
        });
    }

    @Override
    public void onFriendsListUpdateError(int errorStatus) {
    }

    /**
     * Applies the friends picker's hide switch. It stores the switch in friendsVisible; when
     * hiding, it also hides the footer and deselects the selected friend. It then sets every
     * friend marker's visibility, and when showing it frames all friends with 100 px padding.
     */
    @Override
    public void needToHideFriends(Boolean needToHideFriends) {
        friendsVisible = !needToHideFriends;
        if(selectedFriendMarker !=null && needToHideFriends) {
            footerContainer.setVisibility(needToHideFriends?View.GONE:View.VISIBLE);
            selectedFriendMarker.setSelected(false);
        }

        for(FriendMarker friendMarker : friendMarkers.values()) {
            friendMarker.getMarker().setVisible(!needToHideFriends);
        }

        // friendsBounds stays null until a friend with a position has been received, so no framing
        // happens before that.
        if(!needToHideFriends && friendsBounds != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(friendsBounds.build(),100));
        }
    }

    /**
     * Picker tap on a friend: makes the marker visible even while friends are hidden, opens its
     * info window, selects it through onMarkerClick and pans to the friend's position; friends
     * without a marker are ignored.
     */
    @Override
    public void onFriendClicked(Friend friend) {
        if(friendMarkers.get(friend.getMarkerId())!=null) {
            if(!friendsVisible) {
                friendMarkers.get(friend.getMarkerId()).getMarker().setVisible(true);
            }
            friendMarkers.get(friend.getMarkerId()).getMarker().showInfoWindow();
            onMarkerClick(friendMarkers.get(friend.getMarkerId()).getMarker());
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(friend.getPostion()));
        }
    }

    /**
     * Turning sharing off removes and forgets all friend markers; turning it on only logs an
     * event. The footer closes either way.
     */
    @Override
    public void onSharePositionChanged(Boolean activated) {
        if(!activated) {
            for(FriendMarker friendMarker : friendMarkers.values()) {
                friendMarker.getMarker().remove();
            }
            friendMarkers.clear();
        } else {
            GOMetricsManager.from(getContext()).sendEvent("feature_friends_finder", "activate_sharing", "popup",null);
        }
        footerContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the footer first. When isEmpty, shows the placeholder and hides the map and the filter
     * bar. Otherwise shows the map and reveals the filter bar in friend finder mode or in advanced
     * mode with tags, leaving it as it is in other cases.
     */
    private void updateEmptyState(Boolean isEmpty) {
        footerContainer.setVisibility(View.GONE);
        if(isEmpty) {
            statefulView.setVisibility(View.VISIBLE);
            mFilterTabView.setVisibility(View.GONE);
            mapContainer.setVisibility(View.GONE);
        } else {
            statefulView.setVisibility(View.GONE);
            // isAdvanced and tagFormatter are set in initMap before this method is first called.
            if(map.isFriendFinderActivated() || (isAdvanced && tagFormatter.getTagList().size()>0)){
                mFilterTabView.setVisibility(View.VISIBLE);
            }
            mapContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the friends picker on each resume in friend finder mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (map != null && map.isFriendFinderActivated() && mFilterTabView.getFriendsPickerView() !=null) {
            mFilterTabView.getFriendsPickerView().refreshFriendPickerView();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }
}
