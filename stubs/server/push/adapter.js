// Stand-in for a parse-server push adapter (APNs/FCM can't be reached here): it keeps every push
// it is given, with the installations it was meant for, so a test can read what was sent to whom.
class KeepingPushAdapter {
  constructor() {
    this.sent = [];
  }

  getValidPushTypes() {
    return ['ios', 'osx', 'tvos', 'android', 'fcm', 'web'];
  }

  send(body, installations) {
    this.sent.push({ time: new Date().toISOString(), body, installations });
    return Promise.resolve(
      installations.map(installation => ({
        transmitted: true,
        device: { deviceToken: installation.deviceToken, deviceType: installation.deviceType },
      }))
    );
  }
}

module.exports = KeepingPushAdapter;
