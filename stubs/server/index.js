// The app's local server, one Node program on 127.0.0.1:1337: parse-server at /parse (the Parse
// backend), the festival's JSON API, feeds and pages as static files at /festival, the friends'
// profile pictures at /graph, and the test routes that show the pushes the push adapter stand-in
// was given. It also starts the light-show control server and the SNTP responder.
const path = require('path');
const express = require('express');
// Logs go to the console (the start script's log file), not to files in ./logs.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const KeepingPushAdapter = require('./push/adapter');

const HOST = '127.0.0.1';
const PORT = 1337;
const SERVER_URL = `http://${HOST}:${PORT}/parse`;
const APP_ID = 'festival-app';
const CLIENT_KEY = 'festival-client-key';
const MASTER_KEY = 'festival-master-key';
const DATABASE_URI =
  process.env.DATABASE_URI || 'postgres://festival:festival@127.0.0.1:5432/festival';

const pushAdapter = new KeepingPushAdapter();

const parseServer = new ParseServer({
  appId: APP_ID,
  clientKey: CLIENT_KEY,
  masterKey: MASTER_KEY,
  databaseURI: DATABASE_URI,
  serverURL: SERVER_URL,
  // Parse.com let clients create classes, and the app does; the seed gives its own objectIds.
  allowClientClassCreation: true,
  allowCustomObjectId: true,
  auth: { facebook: { module: path.join(__dirname, 'auth', 'facebook.js') } },
  push: { adapter: pushAdapter },
  // Parse.com took files from clients that had no user, as the scavenger hunt's photos are sent;
  // they are kept in ./files.
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true },
});

// Finds the installations a push is meant for, with the master key, as parse-server's push does
// but without its deviceToken condition: installations saved by the SDK here have no token.
async function findInstallations(body) {
  const where = Object.assign({}, body.where);
  if (body.channels) {
    where.channels = { $in: body.channels };
  }
  const url = `${SERVER_URL}/installations?limit=10000&where=${encodeURIComponent(JSON.stringify(where))}`;
  const response = await fetch(url, {
    headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY },
  });
  const json = await response.json();
  if (!response.ok) {
    throw Object.assign(new Error(json.error), { code: json.code });
  }
  return json.results;
}

async function main() {
  await parseServer.start();

  const app = express();

  // parse-server accepts pushes with the master key only; Parse.com took them from clients, and
  // the app sends them with the client key. Either key is taken here, and the push is handed to
  // the push adapter with the installations it is meant for.
  app.post('/parse/push', express.json({ type: () => true }), async (req, res) => {
    const appId = req.get('X-Parse-Application-Id');
    const clientKey = req.get('X-Parse-Client-Key');
    const masterKey = req.get('X-Parse-Master-Key');
    if (appId !== APP_ID || (clientKey !== CLIENT_KEY && masterKey !== MASTER_KEY)) {
      res.status(403).json({ error: 'unauthorized' });
      return;
    }
    try {
      const installations = await findInstallations(req.body);
      await pushAdapter.send(req.body, installations);
      res.json({ result: true });
    } catch (e) {
      res.status(400).json({ code: e.code || 1, error: e.message });
    }
  });

  // The seed's files (challenge photos) are kept with the festival's images; parse-server links
  // them under /parse/files.
  app.use(`/parse/files/${APP_ID}`, express.static(path.join(__dirname, 'festival', 'images')));
  app.use('/parse', parseServer.app);

  app.use('/festival', express.static(path.join(__dirname, 'festival')));

  app.get('/test/pushes', (req, res) => {
    res.json(pushAdapter.sent);
  });

  // Stands in for the Graph API's profile pictures: any user's picture is one placeholder.
  app.get('/graph/v2.2/:id/picture', (req, res) => {
    res.sendFile(path.join(__dirname, 'festival', 'images', 'profile-picture.png'));
  });

  require('./lightshow')(app);
  require('./sntp')();

  app.listen(PORT, HOST, () => {
    console.log(`festival server on http://${HOST}:${PORT} (Parse at ${SERVER_URL})`);
  });
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
