/*
 * Part of the stand-in server (see StubServer): the list of endpoints it serves.
 */
package server;

class Endpoints {
   static void registerAll() {
      GraphEndpoints.register();
      AccountEndpoints.register();
      PushEndpoints.register();
      SoundcloudEndpoints.register();
      SpotifyEndpoints.register();
      RadioEndpoints.register();
      RecommenderEndpoints.register();
      SpotifyRecommenderEndpoints.register();
      VideosEndpoints.register();
      UpdateEndpoints.register();
      MapEndpoints.register();
      FriendsEndpoints.register();
      ScheduleImagesEndpoints.register();
   }
}
