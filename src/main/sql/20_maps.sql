-- Maps read by GOMapManager: map 1 on a geolocated background (the festival site at Passeio
-- Maritimo de Alges, friend finder on, circle radius in metres), map 2 an image overlay whose
-- tiles are in assets/Maps/map_2/tiles/<zoom>/<x>/<y>.png (zooms 16 and 17 cover its radius).
CREATE TABLE Maps (
   _id INTEGER PRIMARY KEY,
   name TEXT NOT NULL,
   show_google_map INTEGER NOT NULL DEFAULT 0,
   center_latitude REAL NOT NULL,
   center_longitude REAL NOT NULL,
   center_radius INTEGER NOT NULL,
   friends_finder_activated INTEGER,
   sort_order INTEGER NOT NULL DEFAULT 0,
   has_overlay INTEGER NOT NULL DEFAULT 0
);

INSERT INTO Maps VALUES (1, 'Festival site', 1, 38.697, -9.236, 400, 1, 1, 0);
INSERT INTO Maps VALUES (2, 'Site plan', 0, 38.696229, -9.236755, 150, 0, 2, 1);

-- A venue's position on a map; every map_id must be in Maps.
CREATE TABLE VenuesLocations (
   map_id INTEGER NOT NULL REFERENCES Maps(_id),
   venue_id INTEGER NOT NULL,
   latitude REAL NOT NULL,
   longitude REAL NOT NULL,
   PRIMARY KEY (map_id, venue_id)
);

INSERT INTO VenuesLocations VALUES (1, 1, 38.6975, -9.2372);
INSERT INTO VenuesLocations VALUES (1, 2, 38.6968, -9.2355);
INSERT INTO VenuesLocations VALUES (1, 3, 38.6962, -9.2345);
INSERT INTO VenuesLocations VALUES (1, 4, 38.6979, -9.2349);
INSERT INTO VenuesLocations VALUES (2, 1, 38.6970, -9.2375);
INSERT INTO VenuesLocations VALUES (2, 2, 38.6955, -9.2360);
