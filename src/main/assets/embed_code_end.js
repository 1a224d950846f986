// Run when the page has finished loading; the app appends the app id (swingDeviceScript.appId) and TMP_PW.
window.swingDeviceScript = window.swingDeviceScript || {
    // a command sent from a push; the page listens for the "swingcommand" event
    handleCommand: function (command) {
        window.dispatchEvent(new CustomEvent('swingcommand', { detail: command }));
    }
};
