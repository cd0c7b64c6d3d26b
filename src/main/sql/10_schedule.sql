-- The shipped schedule database (assets/schedule_0.sqlite, English): a small festival, 7-9 July 2016.
-- Dates are YYYY-MM-DD, times HH:MM. Object types: 0 event, 1 show, 2 artist, 3 performance, 4 venue.
-- tags columns hold comma-separated Tags._id values; Tags.color is #RRGGBB.

CREATE TABLE AppConfiguration (config_key TEXT PRIMARY KEY, value TEXT);
INSERT INTO AppConfiguration VALUES ('general_date_start', '2016-07-07');
INSERT INTO AppConfiguration VALUES ('general_date_end', '2016-07-09');
INSERT INTO AppConfiguration VALUES ('schedule_mode', 'daily_listing');
INSERT INTO AppConfiguration VALUES ('feature_fav_sync', 'true');
INSERT INTO AppConfiguration VALUES ('map_is_advanced', 'true');
INSERT INTO AppConfiguration VALUES ('friends_finder_date_start', '2016-07-07');
INSERT INTO AppConfiguration VALUES ('friends_finder_date_end', '2016-07-09');
INSERT INTO AppConfiguration VALUES ('beacons_enabled', 'false');
INSERT INTO AppConfiguration VALUES ('beacons_config', '');
INSERT INTO AppConfiguration VALUES ('crowdconnected_appkey', '');
INSERT INTO AppConfiguration VALUES ('left_menu', '[{"type":"maps","title":"Maps"},{"type":"radio","title":"Radio","url":"https://data.example/festival-2016/radio/live.mp3"},{"type":"soundcloud","title":"SoundCloud","url":"https://soundcloud.com/festival2016/sets/line-up"},{"type":"spotify","title":"Spotify","url":"spotify:user:festival2016:playlist:lineup"},{"type":"videos","title":"Videos"},{"type":"youtube","title":"YouTube"},{"type":"qrcode","title":"QR code"},{"type":"recommender","title":"Music recommender"}]');
INSERT INTO AppConfiguration VALUES ('crowdconnected_date_start', '2016-07-07');
INSERT INTO AppConfiguration VALUES ('crowdconnected_date_end', '2016-07-09');
INSERT INTO AppConfiguration VALUES ('cashless_provider_info', '');

CREATE TABLE Tags (_id INTEGER PRIMARY KEY, base_type INTEGER, title TEXT, color TEXT, image_suffix TEXT, sort_order INTEGER);
INSERT INTO Tags VALUES (1, 2, 'Rock', '#D32F2F', NULL, 1);
INSERT INTO Tags VALUES (2, 2, 'Pop', '#F57C00', NULL, 2);
INSERT INTO Tags VALUES (3, 2, 'Electronic', '#7B1FA2', NULL, 3);
INSERT INTO Tags VALUES (4, 0, 'Party', '#1976D2', NULL, 1);
INSERT INTO Tags VALUES (5, 0, 'Family', '#388E3C', NULL, 2);
INSERT INTO Tags VALUES (6, 1, 'Headliner', '#FBC02D', NULL, 1);
INSERT INTO Tags VALUES (7, 1, 'Late night', '#455A64', NULL, 2);
INSERT INTO Tags VALUES (8, 4, 'Stages', '#C2185B', 'on', 1);
INSERT INTO Tags VALUES (9, 4, 'Services', '#0097A7', 'on', 2);

CREATE TABLE Venues (_id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, photo_suffix TEXT, gps_latitude REAL, gps_longitude REAL,
   tags TEXT, can_associate_shows INTEGER, description TEXT, link1 TEXT, link2 TEXT);
INSERT INTO Venues VALUES (1, 'Main Stage', 'By the river', 'v1', 38.6975, -9.2372, '8', 1,
   'The biggest stage of the festival, facing the river.', NULL, NULL);
INSERT INTO Venues VALUES (2, 'Second Stage', 'Under the trees', NULL, 38.6968, -9.2355, '8', 1, NULL, NULL, NULL);
INSERT INTO Venues VALUES (3, 'Club Tent', 'Open until 4 am', NULL, 38.6962, -9.2345, '8', 1, NULL, NULL, NULL);
INSERT INTO Venues VALUES (4, 'Info Point', 'Lost and found, maps, help', NULL, 38.6979, -9.2349, '9', 0, NULL, NULL, NULL);

CREATE TABLE Artists (_id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, photo_suffix TEXT, tags TEXT, sort_order INTEGER);
INSERT INTO Artists VALUES (1, 'Crystal Harbour', 'Indie pop, Canada', 'v1', '2', 1);
INSERT INTO Artists VALUES (2, 'Dune Riders', 'Stoner rock, Australia', 'v1', '1', 2);
INSERT INTO Artists VALUES (3, 'Kite Theory', 'Electronic, Germany', 'v1', '3', 3);
INSERT INTO Artists VALUES (4, 'Mono Parade', 'Post-punk, UK', 'v1', '1', 4);
INSERT INTO Artists VALUES (5, 'Northbound Echo', 'Folk rock, Ireland', 'v1', '1,2', 5);
INSERT INTO Artists VALUES (6, 'Sara Veloso', 'Singer-songwriter, Portugal', 'v1', '2', 6);
INSERT INTO Artists VALUES (7, 'The Lumen Tides', 'Alternative rock, USA', NULL, '1', 7);
INSERT INTO Artists VALUES (8, 'Velvet Static', 'DJ set, France', NULL, '3', 8);

CREATE TABLE Events (_id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, photo_suffix TEXT, tags TEXT);
INSERT INTO Events VALUES (1, 'Opening Fireworks', 'Over the river', 'v1', '5');
INSERT INTO Events VALUES (2, 'Silent Disco', 'Headphones on, DJs all night', NULL, '4');

-- ref_date is the festival day a show belongs to (a show after midnight keeps the day before).
CREATE TABLE Shows (_id INTEGER PRIMARY KEY, object_type INTEGER, object_id INTEGER, venue_id INTEGER, ref_date TEXT,
   date_start TEXT, time_start TEXT, date_end TEXT, time_end TEXT, tags TEXT);
INSERT INTO Shows VALUES (1, 0, 1, 1, '2016-07-07', '2016-07-07', '18:00', '2016-07-07', '18:20', NULL);
INSERT INTO Shows VALUES (2, 2, 6, 2, '2016-07-07', '2016-07-07', '19:00', '2016-07-07', '20:00', NULL);
INSERT INTO Shows VALUES (3, 2, 2, 1, '2016-07-07', '2016-07-07', '21:00', '2016-07-07', '22:15', NULL);
INSERT INTO Shows VALUES (4, 2, 7, 1, '2016-07-07', '2016-07-07', '23:00', '2016-07-08', '00:30', '6');
INSERT INTO Shows VALUES (5, 2, 1, 2, '2016-07-08', '2016-07-08', '20:00', NULL, NULL, NULL);
INSERT INTO Shows VALUES (6, 2, 4, 1, '2016-07-08', '2016-07-08', '22:00', '2016-07-08', '23:15', '6');
INSERT INTO Shows VALUES (7, 0, 2, 3, '2016-07-08', '2016-07-09', '00:30', '2016-07-09', '03:00', '7');
INSERT INTO Shows VALUES (8, 2, 5, 2, '2016-07-09', '2016-07-09', '19:30', '2016-07-09', '20:30', NULL);
INSERT INTO Shows VALUES (9, 2, 3, 3, '2016-07-09', '2016-07-09', '23:30', '2016-07-10', '01:00', '7');
INSERT INTO Shows VALUES (10, 0, 2, 3, '2016-07-09', '2016-07-10', '01:00', '2016-07-10', '04:00', '7');

CREATE VIEW ShowsExtended AS SELECT Shows._id AS _id, Shows.object_type AS object_type, Shows.object_id AS object_id,
   COALESCE(Artists.title, Events.title) AS object_title, COALESCE(Artists.photo_suffix, Events.photo_suffix) AS object_photo_suffix,
   Shows.ref_date AS ref_date, Shows.date_start AS date_start, Shows.time_start AS time_start, Shows.date_end AS date_end,
   Shows.time_end AS time_end, Shows.venue_id AS venue_id, Shows.tags AS tags
   FROM Shows LEFT JOIN Artists ON Shows.object_type = 2 AND Artists._id = Shows.object_id
   LEFT JOIN Events ON Shows.object_type = 0 AND Events._id = Shows.object_id;

-- DJ sets inside the Silent Disco nights.
CREATE TABLE Performances (_id INTEGER PRIMARY KEY, artist_id INTEGER, date_start TEXT, time_start TEXT);
INSERT INTO Performances VALUES (1, 8, '2016-07-09', '00:30');
INSERT INTO Performances VALUES (2, 3, '2016-07-09', '01:30');
INSERT INTO Performances VALUES (3, 8, '2016-07-10', '01:00');
INSERT INTO Performances VALUES (4, 3, '2016-07-10', '02:00');

-- GOTextManager's texts: quantity is '' for plain texts, 'one' or 'other' for plural forms.
CREATE TABLE Texts (text_id INTEGER, quantity TEXT, value TEXT, PRIMARY KEY (text_id, quantity));
INSERT INTO Texts VALUES (1, '', 'Festival 2016');
INSERT INTO Texts VALUES (100530, '', 'Reminder');
INSERT INTO Texts VALUES (100531, '', 'Notifications');
INSERT INTO Texts VALUES (100532, '', 'Sounds');
INSERT INTO Texts VALUES (100533, '', 'Indoor location');
INSERT INTO Texts VALUES (106802, '', 'No notification received yet');
INSERT INTO Texts VALUES (100, '', 'OK');
INSERT INTO Texts VALUES (101, '', 'Cancel');
INSERT INTO Texts VALUES (105, '', 'Close');
INSERT INTO Texts VALUES (110, '', 'Loading...');
INSERT INTO Texts VALUES (112, '', 'Error');
INSERT INTO Texts VALUES (114, '', 'Share my favourites');
INSERT INTO Texts VALUES (132, '', 'Facebook');
INSERT INTO Texts VALUES (147, '', 'The camera is needed to scan QR codes. You can allow it in the app settings.');
INSERT INTO Texts VALUES (20008, 'one', '%d hour');
INSERT INTO Texts VALUES (20008, 'other', '%d hours');
INSERT INTO Texts VALUES (20009, 'one', '%d minute');
INSERT INTO Texts VALUES (20009, 'other', '%d minutes');
INSERT INTO Texts VALUES (20010, 'one', '%1$s starts in %2$d hour');
INSERT INTO Texts VALUES (20010, 'other', '%1$s starts in %2$d hours');
INSERT INTO Texts VALUES (20011, 'one', '%1$s starts in %2$d minute');
INSERT INTO Texts VALUES (20011, 'other', '%1$s starts in %2$d minutes');
INSERT INTO Texts VALUES (20021, 'one', '%d perfect match');
INSERT INTO Texts VALUES (20021, 'other', '%d perfect matches');
INSERT INTO Texts VALUES (20022, 'one', '%d other suggestion');
INSERT INTO Texts VALUES (20022, 'other', '%d other suggestions');
INSERT INTO Texts VALUES (50700, '', 'No map available');
INSERT INTO Texts VALUES (50701, '', 'Something went wrong');
INSERT INTO Texts VALUES (50702, '', 'Please check your connection and try again.');
INSERT INTO Texts VALUES (50704, '', 'No recommendations found');
INSERT INTO Texts VALUES (50707, '', 'Could not connect to %s. Please try again.');
INSERT INTO Texts VALUES (51541, '', 'My favourites at %s');
INSERT INTO Texts VALUES (51605, '', 'My favourites: %s');
INSERT INTO Texts VALUES (51607, '', 'My favourites at %1$s:' || '%2$s' || char(10) || char(10) || 'Get the app: %3$s');
INSERT INTO Texts VALUES (51804, '', 'No reminder');
INSERT INTO Texts VALUES (100001, '', 'PLfestival2016');
INSERT INTO Texts VALUES (100002, '', 'YOUR_SOUNDCLOUD_CLIENT_ID');
INSERT INTO Texts VALUES (100011, '', 'Skip');
INSERT INTO Texts VALUES (100014, '', 'Log in with Facebook');
INSERT INTO Texts VALUES (100101, '', 'Back');
INSERT INTO Texts VALUES (100500, 'one', '%d favourite');
INSERT INTO Texts VALUES (100500, 'other', '%d favourites');
INSERT INTO Texts VALUES (100501, '', 'Favourites');
INSERT INTO Texts VALUES (100513, '', 'Settings');
INSERT INTO Texts VALUES (100514, '', 'Reminder %s before each favourite show');
INSERT INTO Texts VALUES (100515, '', 'Tap the star on an artist or an event to add it to your favourites.');
INSERT INTO Texts VALUES (100516, '', 'https://data.example/festival/2016/sponsor/');
INSERT INTO Texts VALUES (100517, '', 'Our sponsor');
INSERT INTO Texts VALUES (100518, '', 'Log in with Facebook');
INSERT INTO Texts VALUES (100520, '', 'Find artists for you');
INSERT INTO Texts VALUES (100602, '', 'Directions');
INSERT INTO Texts VALUES (101101, '', 'Share this track');
INSERT INTO Texts VALUES (101102, '', 'Share the radio');
INSERT INTO Texts VALUES (101105, '', 'This track cannot be played.');
INSERT INTO Texts VALUES (101107, '', 'I am listening to the %s radio!');
INSERT INTO Texts VALUES (101108, '', 'No tracks available.');
INSERT INTO Texts VALUES (102709, '', 'Map update available');
INSERT INTO Texts VALUES (102710, '', 'New maps are available. Tap to download them.');
INSERT INTO Texts VALUES (102711, '', 'The new maps are ready.');
INSERT INTO Texts VALUES (102714, '', 'The maps could not be updated.');
INSERT INTO Texts VALUES (102715, '', 'Downloading the maps');
INSERT INTO Texts VALUES (102716, '', 'Your location is not available yet.');
INSERT INTO Texts VALUES (103700, '', 'Scan a QR code');
INSERT INTO Texts VALUES (103701, '', 'file:///android_asset/qrcode/index.html');
INSERT INTO Texts VALUES (103702, '', 'This QR code cannot be opened.');
INSERT INTO Texts VALUES (104400, '', 'Music recommender');
INSERT INTO Texts VALUES (104401, '', 'Tell us what you listen to and we will find the festival artists you will love.');
INSERT INTO Texts VALUES (104402, '', 'Start');
INSERT INTO Texts VALUES (104403, '', 'Where should we look?');
INSERT INTO Texts VALUES (104404, '', 'My favourites');
INSERT INTO Texts VALUES (104405, '', 'My Facebook likes');
INSERT INTO Texts VALUES (104500, '', 'Analysing your music');
INSERT INTO Texts VALUES (104600, '', 'Your recommendations');
INSERT INTO Texts VALUES (104601, '', 'Because you like ');
INSERT INTO Texts VALUES (104602, '', 'Recommendations could not be computed. Please try again later.');
INSERT INTO Texts VALUES (104603, '', 'Restart');
INSERT INTO Texts VALUES (105800, '', 'No videos');
INSERT INTO Texts VALUES (106105, '', 'No back camera was found on this device.');
INSERT INTO Texts VALUES (106303, '', 'Spotify session expired');
INSERT INTO Texts VALUES (106304, '', 'Please log in to Spotify again to play this playlist.');
INSERT INTO Texts VALUES (106503, '', 'Connect with Facebook');
INSERT INTO Texts VALUES (106513, '', 'Find your friends');
INSERT INTO Texts VALUES (106514, '', 'Only friends who use the app and share their position appear on the map.');
INSERT INTO Texts VALUES (106515, '', 'The friends list permission is missing.');
INSERT INTO Texts VALUES (106516, '', 'Log in again and allow access to your friends list.');
INSERT INTO Texts VALUES (106523, '', 'Right next to you');
INSERT INTO Texts VALUES (106530, 'one', '%d minute walk');
INSERT INTO Texts VALUES (106530, 'other', '%d minutes walk');
INSERT INTO Texts VALUES (106536, '', 'Log in with Facebook to see your friends on the map.');
INSERT INTO Texts VALUES (106601, '', 'Bluetooth is off');
INSERT INTO Texts VALUES (106602, '', 'Turn Bluetooth on to get news about the places around you at the festival.');
INSERT INTO Texts VALUES (106801, '', 'Notifications');
INSERT INTO Texts VALUES (110001, '', 'PT');
INSERT INTO Texts VALUES (110002, '', 'My Spotify music');
INSERT INTO Texts VALUES (110003, '', 'Connected to Spotify');
INSERT INTO Texts VALUES (110004, '', 'Full tracks with Spotify Premium');
INSERT INTO Texts VALUES (110005, '', 'Creating your playlist...');
INSERT INTO Texts VALUES (110006, '', 'Create a Spotify playlist');
INSERT INTO Texts VALUES (110008, '', '%s recommendations');
INSERT INTO Texts VALUES (110009, '', 'The playlist could not be created.');
INSERT INTO Texts VALUES (110010, '', 'Your playlist is ready in Spotify.');
INSERT INTO Texts VALUES (110012, '', 'Playlist created');
INSERT INTO Texts VALUES (110013, '', 'Open in Spotify');
INSERT INTO Texts VALUES (110014, '', 'Log in to hear full tracks');
