// Boots the web app on Chrome 64-85: loads /hot-transpiler.js, then the active hot release's
// entry from the first COS origin.
(function () {
  function load(src, next) {
    var s = document.createElement('script');
    s.src = src;
    s.onload = next || null;
    document.body.appendChild(s);
  }
  load('/hot-transpiler.js', function () { load('https://cos-a.example/film-app/index.js'); });
})();
