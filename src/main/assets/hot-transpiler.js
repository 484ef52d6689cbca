// Fills in the few newer built-ins that the app's ES2017 build uses and Chrome 64-85 lack.
if (typeof globalThis === 'undefined') window.globalThis = window;
if (!Object.fromEntries) Object.fromEntries = function (pairs) {
  var out = {}; Array.from(pairs, function (p) { out[p[0]] = p[1]; }); return out;
};
if (!Promise.prototype.finally) Promise.prototype.finally = function (done) {
  return this.then(function (v) { done(); return v; }, function (e) { done(); throw e; });
};
