// The app's backend on this machine: Parse Server on PostgreSQL, files on the local disk, and the
// classes the app reads loaded as its schema. run.sh starts it with PostgreSQL and stops both.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PORT || 1337);
const serverURL = `http://localhost:${port}/parse`;

// The app only reads these classes; data is put there with the master key.
const readOnly = {
  find: { '*': true }, get: { '*': true }, count: { '*': true },
  create: {}, update: {}, delete: {}, addField: {},
};
// Users sign up and save themselves; their ACLs guard each row.
const open = {
  find: { '*': true }, get: { '*': true }, count: { '*': true },
  create: { '*': true }, update: { '*': true }, delete: { '*': true }, addField: { '*': true },
};
const string = { type: 'String' };
const boolean = { type: 'Boolean' };
const file = { type: 'File' };
const array = { type: 'Array' };

const itemFields = {
  name: string, enabled: boolean, phone: string, url: string, address: string,
  wlfkApproved: boolean, cityPointer: { type: 'Pointer', targetClass: 'City' },
  categoryIndex: { type: 'Number' }, location: { type: 'GeoPoint' }, rsLink: string,
  description: string, keyPieceName: string, keyPiecesArray: array,
};
for (let i = 1; i <= 6; i++) {
  Object.assign(itemFields, {
    [`image${i}`]: file, [`image${i}Thumb`]: file, [`image${i}Large`]: file, [`image${i}Filename`]: string,
  });
}

const definitions = [
  { className: 'City', fields: { name: string, enabled: boolean, description: string, image: file }, classLevelPermissions: readOnly },
  { className: 'Item', fields: itemFields, classLevelPermissions: readOnly },
  {
    className: 'KeyPiece',
    fields: { name: string, url: string, imageUrl: string, designerName: string, productId: string, imageUrls: array },
    classLevelPermissions: readOnly,
  },
  { className: 'List', fields: { name: string, enabled: boolean, itemArray: array }, classLevelPermissions: readOnly },
  {
    className: '_User',
    fields: {
      firstName: string, lastName: string, fullName: string, favoritesArray: { type: 'Array', defaultValue: [] },
      imageProfile: file,
      imageProfileThumb: file, Enable: boolean, facebookId: string, loginType: string,
    },
    classLevelPermissions: open,
  },
];

const server = new ParseServer({
  appId: 'elrevia',
  clientKey: 'elrevia-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'elrevia-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:54329/elrevia',
  serverURL,
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: path.join('..', '.data', 'files') }),
  logsFolder: path.join(__dirname, '.data', 'logs'),
  schema: { definitions, lockSchemas: false, strict: false },
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  server.server = app.listen(port, () => console.log(`Parse Server at ${serverURL}`));
  process.on('SIGTERM', () => server.handleShutdown().finally(() => process.exit(0)));
});
