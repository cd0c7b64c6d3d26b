-- Texts of the detail screens and of a venue's schedule.
INSERT INTO Texts VALUES (100700, '', 'Add to favourites');
INSERT INTO Texts VALUES (100701, '', 'Remove from favourites');
INSERT INTO Texts VALUES (100702, '', 'Share');
INSERT INTO Texts VALUES (100703, '', 'Locate on map');
INSERT INTO Texts VALUES (100704, '', 'Schedule');
INSERT INTO Texts VALUES (100705, '', 'Shows');
INSERT INTO Texts VALUES (100706, '', 'No show at this venue.');
INSERT INTO Texts VALUES (100707, '', '%1$s at %2$s');
INSERT INTO Texts VALUES (100708, '', 'More information');
