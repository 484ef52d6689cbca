// Startup counters that Shell polls: take() returns [frame, frameMs, stall, playError] since the
// last take and resets them; pause() stops frame counting while the app is in the background and
// wake() resumes it. window.__wv12options is set by the app before this script runs.
(function () {
  var counts = [0, 0, 0, 0], paused = false, last = 0;
  function frame(now) {
    if (paused) { last = 0; return; }
    if (last) { counts[0]++; counts[1] += Math.round(now - last); }
    last = now;
    requestAnimationFrame(frame);
  }
  document.addEventListener('waiting', function (e) { if (e.target.tagName === 'VIDEO') counts[2]++; }, true);
  document.addEventListener('error', function (e) { if (e.target.tagName === 'VIDEO') counts[3]++; }, true);
  window.__wv12 = {
    take: function () { var out = counts; counts = [0, 0, 0, 0]; return out; },
    pause: function () { paused = true; },
    wake: function () { if (paused) { paused = false; requestAnimationFrame(frame); } }
  };
  requestAnimationFrame(frame);
})();
