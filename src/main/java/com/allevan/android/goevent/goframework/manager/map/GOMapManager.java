/*
 * Keeps an in-memory catalogue of maps read from the Maps and VenuesLocations tables, and serves
 * each map's tile images and thumbnail from files on disk or, when no disk copy was found, from
 * the app's bundled assets. A single shared instance is created through from(). Its constructor
 * and every rebuild first move any pending downloaded map folders into the applied map directory,
 * then record which maps have disk tiles or thumbnails, and only then reload the tables, so
 * overlay and zoom data match the files just applied. It also holds the map update state that
 * MapSyncingService advances through setState; leaving the merging state rebuilds and notifies
 * registered listeners.
 */
package com.allevan.android.goevent.goframework.manager.map;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.manager.GOManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.manager.map.model.VenueLocation;
import com.allevan.android.goevent.goframework.map.MapSyncingService;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GOMapManager implements GOManager {

    /**
     * State values for the map update cycle. The field starts at 0, which matches none of them, so
     * update and setState treat it like UNKNOWN, as idle.
     */
    public static final int MAP_OTA_STATE_UNKNOWN	= -1;
    public static final int MAP_OTA_STATE_FETCHING	= 1;
    public static final int MAP_OTA_STATE_PENDING	= 2;
    public static final int MAP_OTA_STATE_MERGING	= 3;

    public static interface OnMapChangeListener {
    	public void onMapUpdated();
    }

	private static GOMapManager instance;

	public static final String FILE_THUMBNAIL_PNG_NAME = "thumbnail.png";

    /**
     * The first placeholder is the map id and the second is the entry inside that map's folder;
     * for example, map 7 with "tiles" gives Maps/map_7/tiles on a '/' separator. The same relative
     * path is used for asset lookups.
     */
    private static final String tilesPathFormat = "Maps" + File.separator + "map_%d" + File.separator + "%s";
    /**
     * Appends zoom, x and y to a tiles root; for example, root R with zoom 15, x 3 and y 9 gives
     * R/15/3/9.png.
     */
    private static final String tileFilePathFormat = "%s" + File.separator + "%d" + File.separator + "%d" + File.separator + "%d" + ".png";
    private static final String defaultTilePath = "Maps" + File.separator + "overlay_default_tile.png";

    /**
     * loadMaps replaces both collections with new objects, so a caller that kept the old
     * SparseArray or list keeps the previous set.
     */
    private SparseArray<Map> mapsById;
    private List<Map> mapsList;
    /**
     * Absolute paths of the tiles folder and thumbnail file found on disk for each map id. A
     * missing entry makes the tile, listing and thumbnail readers fall back to assets.
     */
    private SparseArray<String> tilesPaths = new SparseArray<String>();
    private SparseArray<String> thumbnailPaths = new SparseArray<String>();

    private Context context;

    private int state;

    /**
     * Set by setState when a fetch or merge ends. update compares it with the current time to
     * throttle fetches.
     */
    private long lastUpdateTime;

    /* matches map directory names and captures the map id */
    private static Pattern mapDirPattern = Pattern.compile("map_([0-9]+)");

    /**
     * Notified by reset, and so after every completed merge.
     */
    private ArrayList<OnMapChangeListener> listeners = new ArrayList<OnMapChangeListener>();

	/**
	 * Keeps the application context, not the caller's, because the instance is held in a static
	 * field.
	 */
	private GOMapManager(Context context) {
		this.context = context.getApplicationContext();
		rebuild();
	}

	/**
	 * Loads the maps in ascending sort_order first and then attaches each venue location to its
	 * map by map_id, so the second query relies on mapsById being filled by the first.
	 */
	private void loadMaps() {
		mapsById = new SparseArray<Map>();
		mapsList = new ArrayList<Map>();

		// Find all the Maps
        String query = "SELECT _id, name, show_google_map, center_latitude, center_longitude, center_radius," +
        		" friends_finder_activated, sort_order, has_overlay FROM Maps ORDER BY sort_order ASC";
		SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        Cursor c = GCSQLiteUtils.rawQuery(db, query);
        if(c != null) {
        	while(c.moveToNext()){
        		int id = c.getInt(0);
        		String name = c.getString(1);
        		Boolean showGoogleMap = ((c.getInt(2) == 0) ? false : true);
        		double x = c.getDouble(3);
        		double y = c.getDouble(4);
        		int r = c.getInt(5);
        		// A NULL friends_finder_activated counts as off, just like 0.
        		boolean friendFinder = (c.isNull(6) || (c.getInt(6) == 0) ? false : true);
        		int sortOrder = c.getInt(7);
        		Boolean hasOverlay = ((c.getInt(8) == 0) ? false : true);
        		// The table's overlay flag is kept only when tiles exist on disk or in assets for
        		// this map.
        		if (hasOverlay)
        			hasOverlay = hasTiles(id);

        		float min = 0;
                float max = 0;
                // The zoom bounds are the smallest and largest numeric zoom folder names. For
                // example, folders 14, 15 and 17 give min 14 and max 17. Without an overlay both
                // stay 0.
                if (hasOverlay) {
	                min = getMinZoom(id);
	                max = getMaxZoom(id);
                }

                Map m = new Map(id, name, showGoogleMap, x, y, r, friendFinder, sortOrder, hasOverlay, min, max);
        		mapsById.append(id, m);
        		mapsList.add(m);
        	}
        	c.close();
        }

        // Find all the VenuesLocations
        query = "SELECT map_id, venue_id, latitude, longitude FROM VenuesLocations";
        c = GCSQLiteUtils.rawQuery(db, query);
        if(c != null) {
        	while (c.moveToNext()){
	        	int mapId = c.getInt(0);
	        	int venueId = c.getInt(1);
	        	double x = c.getDouble(2);
	        	double y = c.getDouble(3);
	        	mapsById.get(mapId).getVenueLocations().append(venueId, new VenueLocation(mapId, venueId, x, y));
        	}
        	c.close();
        }
	}

	/**
	 * Searches the list in sort order, so a venue placed on several maps resolves to the first of
	 * them by sort_order. Returns null when no map has the venue.
	 */
	public Map getMapForVenueId(int venueId) {
		Iterator<Map> it = getMapsList().iterator();
		Map m = null;
		while (it.hasNext()) {
			m = it.next();
			if (m.getVenueLocations().get(venueId) != null) {
				return m;
			}
		}
		return null;
	}

	public SparseArray<Map> getMaps() {
		return mapsById;
	}

	public List<Map> getMapsList() {
		return mapsList;
	}

	public boolean hasMapWithFriendFinder() {
		for(Map map : mapsList) {
			if (map.isFriendFinderActivated()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefixes each venue id with a comma in ascending key order, then drops the first character.
	 * For example, keys 4 and 9 give "4,9". Returns null, not an empty string, when the map has no
	 * venues.
	 */
	public String getVenuesIds(Map map) {
        // construct the stringified list of venues ids for this Map
        String venuesList = "";
        SparseArray<VenueLocation> venues = map.getVenueLocations();
        if(venues != null && venues.size() > 0){
            for(int i = 0; i < map.getVenueLocations().size(); i++){
                venuesList += ("," + venues.keyAt(i));
            }
            return venuesList.substring(1);
        }
        return null;
	}

	/**
	 * Synchronized like the tile and thumbnail readers, so they never see the path tables half
	 * rebuilt.
	 */
	private synchronized void rebuild() {
		// check pending update
		long startTime = System.currentTimeMillis();

		File toApply = new File(GOFileUtils.getMapPathToApply(context));

		// if there's a pending file to apply
		if (toApply.exists() && toApply.isDirectory()) {
			File[] applyList = toApply.listFiles();

			// handle all maps
			for (File mapDir : applyList) {
				try {
					Matcher m = mapDirPattern.matcher(mapDir.getName());
					if (m.find()) {
						// group(0) is the whole match, for example map_7, and is reused as the
						// folder name in the applied directory.
						String dirMap = m.group(0);
						String appDir = GOFileUtils.getMapPath(context) + File.separator + dirMap + File.separator;
						
						// delete and move thumbnail
						GOFileUtils.moveFile(new File(mapDir.getAbsolutePath() + File.separator + FILE_THUMBNAIL_PNG_NAME),
								             new File(appDir));
						
						// delete previous tiles and move pending tiles
						File fromDir = new File(mapDir.getAbsolutePath() + File.separator + "tiles");
						File toDir = new File(appDir + "tiles" + File.separator);
						// Old tiles are deleted only when new tiles arrived, so a pending map
						// without a tiles folder keeps its current tiles.
						if (fromDir.exists() && toDir.exists())
							GOFileUtils.deleteHierarchy(toDir, false);
						GOFileUtils.moveFiles(fromDir, toDir);
					}
				} catch (Exception ignored) {
				}
			}

			// delete pending files
			GOFileUtils.deleteHierarchy(toApply, true);
		}

		// break down
		tilesPaths.clear();
		// Both tables are rebuilt from the applied directory alone, so a map whose folder is gone
		// falls back to assets.
		thumbnailPaths.clear();

		File applied = new File(GOFileUtils.getMapPath(context));

		if (applied.exists() && applied.isDirectory()) {
			// handle all maps
			for (File mapDir : applied.listFiles()) {
				try {
					Matcher m = mapDirPattern.matcher(mapDir.getName());
					if (m.find()) {
						// group(1) is the numeric id. A number too large for int throws, and that
						// folder is skipped by the catch.
						int mapId = Integer.parseInt(m.group(1));
						// tiles folder
						File tilesDir = new File(mapDir.getAbsolutePath() + File.separator + "tiles");
						if (tilesDir.exists())
							tilesPaths.put(mapId, tilesDir.getAbsolutePath());
						// thumbnail
						File thumbnailDir = new File(mapDir.getAbsolutePath() + File.separator + FILE_THUMBNAIL_PNG_NAME);
						if (thumbnailDir.exists())
							thumbnailPaths.put(mapId, thumbnailDir.getAbsolutePath());
					}
				} catch (Exception ignored) {
				}
			}
		}
		// Runs last because hasTiles and the zoom lookups read the path tables filled above.
		loadMaps();
		Log.w("MapManager", "Initialization took " + (System.currentTimeMillis() - startTime) + "ms");
	}

	/**
	 * Unlike flush, also tells every listener that the maps changed.
	 */
	public void reset() {
		rebuild();
		for (OnMapChangeListener listener: listeners) {
			listener.onMapUpdated();
		}
	}

	/**
	 * Creates the instance on the first call only; later calls ignore the context they pass.
	 */
	public static GOMapManager from(Context context) {
		if(instance == null){
			instance = new GOMapManager(context);
		}
		return instance;
	}

	public void update() {
		update(false);
	}
	
	/**
	 * Does nothing while a fetch, a pending download or a merge is under way. Otherwise it starts
	 * a fetch job, unless force is false and less than 86400000 ms have passed since
	 * lastUpdateTime. For example, a call 20 hours after that time is skipped and a call 25 hours
	 * after it fetches. The initial value 0 lies long in the past, so the first call fetches.
	 */
	public void update(boolean force) {
		switch(state) {
			case MAP_OTA_STATE_FETCHING:
				break;
			case MAP_OTA_STATE_PENDING:
				break;
			case MAP_OTA_STATE_MERGING:
				break;
			default:
				// fetch at most once a day unless forced
				if(!force && lastUpdateTime != -1 && (lastUpdateTime + 86400000L) >= System.currentTimeMillis()) {
					break;
				} else {
					// The state is set before the service is started, so a second call made before
					// the job runs is ignored.
					setState(MAP_OTA_STATE_FETCHING);

					Intent intent = new Intent(Intent.ACTION_SYNC, null, context,
							MapSyncingService.class);
					intent.putExtra(MapSyncingService.EXTRA_JOB_TYPE,
							MapSyncingService.JOB_TYPE_FETCH);
					context.startService(intent);
				}
		}
	}
	
	public int getState() {
		return state;
	}

	public boolean isMapPending() {
		return state == MAP_OTA_STATE_PENDING;
	}
	
	/**
	 * Applies only these transitions and ignores every other request: idle to fetching, fetching
	 * to pending or idle, pending to merging, and merging to idle. Reaching idle stamps
	 * lastUpdateTime. Leaving merging also runs reset while this lock is held, which rebuilds the
	 * maps and notifies listeners.
	 */
	public synchronized void setState(int state) {
		switch(this.state) {
			case MAP_OTA_STATE_FETCHING:
				if(state == MAP_OTA_STATE_PENDING) {
					this.state = state;
				}
				else if(state == MAP_OTA_STATE_UNKNOWN) {
					this.state = state;
					lastUpdateTime = System.currentTimeMillis();
				}
				break;
			case MAP_OTA_STATE_PENDING:
				if(state == MAP_OTA_STATE_MERGING) {
					this.state = state;
				}
				break;
			case MAP_OTA_STATE_MERGING:
				if(state == MAP_OTA_STATE_UNKNOWN) {
					this.state = state;
					lastUpdateTime = System.currentTimeMillis();
					reset();
				}
				break;
			default:
				if(state == MAP_OTA_STATE_FETCHING) {
					this.state = state;
				}
		  break;
		}
	}

    /**
     * Reads the disk tiles root when one was recorded, otherwise assets under Maps/map_<id>/tiles.
     * In both cases the path ends in zoom/x/y.png, and a missing tile surfaces as an IOException
     * to the caller.
     */
    public synchronized InputStream getStreamToTile(int mapId, int zoom, int x, int y) throws IOException {
		String path = tilesPaths.get(mapId);
    	return (path == null ? context.getAssets().open(
	    		String.format(
	    			tileFilePathFormat, String.format(tilesPathFormat, mapId, "tiles"), zoom, x, y
	    		)
	    	) : new FileInputStream(
		    		String.format(tileFilePathFormat, path, zoom, x, y)
		    	) 
    	);
    }

    /**
     * Returns null when the default tile asset cannot be opened.
     */
    public synchronized InputStream getDefaultTile() {
    	InputStream input = null;
		try {
			input = context.getAssets().open(defaultTilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return input;
    }

    /**
     * Lists the zoom folder names under the map's tiles root and sorts them as integers, so 9
     * comes before 10. A name that is not a number makes Integer.valueOf throw inside the sort.
     */
    private String[] listTileFiles(int mapId) {
    	String[] files = null;
    	String path = tilesPaths.get(mapId);
    	try {
			files = (path == null ? context.getAssets().list(String.format(tilesPathFormat, mapId, "tiles")) : 
									new File(path).list(
										// skip hidden and "__" prefixed entries
										new FilenameFilter() {
											@Override
											public boolean accept(File file, String name) {
												return !name.startsWith("__") && !name.startsWith(".");
											}
										}));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An asset listing may name each file below the folder (Robolectric's does): keep the zoom folders.
		if (path == null && files != null) {
			java.util.Set<String> zooms = new java.util.TreeSet<String>();
			// Keeps the text before the first '/', and the TreeSet drops the repeats.
			for (String file : files) zooms.add(file.split("/")[0]);
			files = zooms.toArray(new String[zooms.size()]);
		}
		Arrays.sort(files, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareNames((String)o1, (String)o2);
				}

				public int compareNames(String s1, String s2) {
					return (Integer.valueOf(s1)).compareTo(Integer.valueOf(s2));
				}
			}
		);
		return files;
    }

    private float getMinZoom(int mapId) {
    	// The first entry of the numeric sort is the lowest zoom. Reached only after hasTiles
    	// passed.
    	return Float.parseFloat(listTileFiles(mapId)[0]);
    }

    private float getMaxZoom(int mapId) {
    	String files[] = listTileFiles(mapId);
    	return Float.parseFloat(files[files.length - 1]);
    }

    /**
     * True when disk tiles were recorded for this map or the asset tiles folder lists at least one
     * entry.
     */
    private boolean hasTiles(int mapId) {
    	String files[] = null;
    	try {
    		files = context.getAssets().list(String.format(tilesPathFormat, mapId, "tiles"));
    	} catch (IOException ignored) {
    	}
    	return (tilesPaths.get(mapId) != null) || (files.length > 0);
    }

    /**
     * Uses the context passed in for the asset fallback, Maps/map_<id>/thumbnail.png, not the
     * stored context.
     */
    public synchronized InputStream getThumbnail(Context context, int mapId) throws IOException {
		String path = thumbnailPaths.get(mapId);
    	return (path == null ? context.getAssets().open(
	    		String.format(
	    			tilesPathFormat, mapId, FILE_THUMBNAIL_PNG_NAME
	    		)
            ) : new FileInputStream(path)
    	);
    }

    /**
     * Rebuilds without notifying listeners.
     */
    @Override
    public void flush(Context context) {
     rebuild();
    }

    public void addOnMapChangeListener(OnMapChangeListener listener) {
    	listeners.add(listener);
    }
    
    public void removeOnMapChangeListener(OnMapChangeListener listener) {
    	listeners.remove(listener);
    }
}
