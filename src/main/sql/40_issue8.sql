-- Maps (issue 8): map 3 is an image map whose tiles and thumbnail come only with the map update
-- of version 3 (stubs/server/maps/v3); until then it has no overlay. Venue 5 has coordinates but
-- is on no map, so "locate on map" shows it alone at its own point (Sara Veloso plays there).
INSERT INTO Maps VALUES (3, 'Camping', 0, 38.6950, -9.2330, 100, 0, 3, 1);
INSERT INTO Venues VALUES (5, 'Shuttle Stop', 'Buses to the city', NULL, 38.6990, -9.2410, NULL, 1, NULL, NULL, NULL);
INSERT INTO Shows VALUES (11, 2, 6, 5, '2016-07-08', '2016-07-08', '17:00', '2016-07-08', '17:30', NULL);
