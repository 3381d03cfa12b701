// Loads the seed into the running local server with the master key: for each class in seed.json
// ({"ClassName": [ {field: value, ...}, ...]}, Parse REST JSON types) its objects are deleted and
// the seed objects created. Then the stand-in Facebook friends marked appUser in
// festival/facebook.json are signed in through the facebook auth stand-in, so they are app users
// sharing their location.
const fs = require('fs');
const path = require('path');

const SERVER_URL = 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': 'festival-app',
  'X-Parse-Master-Key': 'festival-master-key',
  'Content-Type': 'application/json',
};

async function call(method, route, body) {
  const response = await fetch(SERVER_URL + route, {
    method,
    headers: HEADERS,
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const json = await response.json();
  if (!response.ok) {
    throw new Error(`${method} ${route}: ${json.code} ${json.error}`);
  }
  return json;
}

async function seedClasses(seed) {
  for (const className of Object.keys(seed)) {
    await call('DELETE', `/purge/${className}`);
    for (const object of seed[className]) {
      await call('POST', `/classes/${className}`, object);
    }
    console.log(`seeded ${className}: ${seed[className].length}`);
  }
}

async function seedFacebookAppUsers(facebook) {
  for (const friend of facebook.friends.filter(f => f.appUser)) {
    const user = await call('POST', '/users', {
      authData: { facebook: { id: friend.id, access_token: `stand-in-token-${friend.id}` } },
    });
    // As a friend's phone that shares its location leaves it (latitude/longitude, locationSharing),
    // readable by other users as on Parse.com.
    await call('PUT', `/users/${user.objectId}`, {
      name: friend.name, facebookID: friend.id, locationSharing: true,
      latitude: friend.latitude, longitude: friend.longitude,
      ACL: { '*': { read: true }, [user.objectId]: { read: true, write: true } },
    });
    console.log(`app user ${friend.name} (${friend.id})`);
  }
}

// The dates the app compares with the current time are written relative to the day the seed runs,
// in place of seed.json's: the countdown's start lies half a year ahead (GMT, as the app reads it),
// and the SonicLights campaign is open from a year before to a year after.
function datesFromToday(seed) {
  const day = 24 * 60 * 60 * 1000;
  const now = Date.now();
  const start = new Date(now + 182 * day);
  seed.Setting.find(s => s.settingName === 'countdownStartDate').settingValue =
    `${start.getUTCFullYear()}-${start.getUTCMonth() + 1}-${String(start.getUTCDate()).padStart(2, '0')} 20:00:00`;
  seed.SonicLights[0].startDate.iso = new Date(now - 365 * day).toISOString();
  seed.SonicLights[0].endDate.iso = new Date(now + 365 * day).toISOString();
  return seed;
}

async function main() {
  const seedFile = path.join(__dirname, 'seed.json');
  await seedClasses(datesFromToday(JSON.parse(fs.readFileSync(seedFile, 'utf8'))));
  const facebookFile = path.join(__dirname, 'festival', 'facebook.json');
  await seedFacebookAppUsers(JSON.parse(fs.readFileSync(facebookFile, 'utf8')));
}

main().catch(e => {
  console.error(e.message);
  process.exit(1);
});
