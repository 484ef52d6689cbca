// Hands the app's current API hosts and relay, as the native side knows them, to the web app.
(function () {
  var cache = window.__51HotCache;
  try {
    window.__wv51Routes = cache ? JSON.parse(cache.clientRoutes()) : {};
    window.__wv51Routes.relay = cache ? cache.roomRelay() : '';
  } catch (e) { window.__wv51Routes = {}; }
})();
