-- Texts of the audio player: the Spotify login button (AudioUtils.getStreamingServiceTextId).
INSERT INTO Texts (text_id, quantity, value) VALUES (110020, '', 'Connect to Spotify');
