// Run at page start; the app appends the app id (swingDeviceStart.appId) and TMP_PW.
window.swingDeviceStart = window.swingDeviceStart || {};
