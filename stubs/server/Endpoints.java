/*
 * Part of the stand-in server (see StubServer): the list of endpoints it serves.
 */
package server;

class Endpoints {
   static void registerAll() {
      GraphEndpoints.register();
      AccountEndpoints.register();
      MapEndpoints.register();
      FriendsEndpoints.register();
   }
}
