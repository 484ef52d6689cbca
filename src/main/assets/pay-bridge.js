// Payment pages open outside the app: window.__wv51Pay(url) goes through the native bridge.
window.__wv51Pay = function (url) {
  if (window.__51WebPay) window.__51WebPay.openExternal(String(url)); else window.location.href = url;
};
