// Configuration of the Parse backend (real parse-server on PostgreSQL) that the app sends price
// reports to; start-services.sh runs `parse-server <this file>` with its working directory in
// /tmp/bencinas/parse, where files are kept on disk (files/) and logs are written (logs/).
// App id and client key are the app's settings; the master key is for this machine only.
module.exports = {
  appId: 'bencina-en-linea',
  clientKey: 'bencina-en-linea-client',
  masterKey: 'bencinas-local-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: 'postgres://bencinas:bencinas@127.0.0.1:5432/bencinas',
  host: '127.0.0.1',
  port: 18337,
  mountPath: '/parse',
  serverURL: 'http://127.0.0.1:18337/parse',
  filesAdapter: { module: '@parse/fs-files-adapter' },
  // The app saves the photo before its automatic (anonymous) user exists, then with its session.
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  allowClientClassCreation: true,
};
