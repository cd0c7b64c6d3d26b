-- Texts of the map's friends picker and popup.
INSERT INTO Texts VALUES (106540, '', 'Friends');
INSERT INTO Texts VALUES (106541, '', 'Share my position');
INSERT INTO Texts VALUES (106542, '', 'Hide my friends');
INSERT INTO Texts VALUES (106543, '', 'None of your friends shares a position yet.');
INSERT INTO Texts VALUES (106544, '', 'Your friends could not be updated. Please try again later.');
INSERT INTO Texts VALUES (106545, '', 'Allow the app to use your location to share your position with your friends.');
INSERT INTO Texts VALUES (106546, '', 'Allow');
INSERT INTO Texts VALUES (106547, '', 'Turn location on to share your position with your friends.');
INSERT INTO Texts VALUES (106548, '', 'Location settings');
INSERT INTO Texts VALUES (106549, '', 'The friends finder opens during the festival.');
