// Stand-in for parse-server's Facebook auth adapter: the Graph API can't be reached here, so any
// authData carrying an id and an access_token is taken as a valid Facebook sign-in.
const Parse = require('parse/node').Parse;

function validateAuthData(authData) {
  if (authData && authData.id && authData.access_token) {
    return Promise.resolve();
  }
  return Promise.reject(
    new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.')
  );
}

function validateAppId() {
  return Promise.resolve();
}

module.exports = { validateAuthData, validateAppId };
