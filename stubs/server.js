// Stand-in for the remote web services the app calls (not the Parse backend), for runs and tests
// on this machine: the station API, the vehicle-model table, Google Directions and Google Places.
// It answers from data files and from the request, on loopback, and logs one line per request.
//   node server.js [PORT] [DATA_DIR]   (defaults 18080 and ./data beside this file)
//   STUBS_STATIONS, STUBS_MODELS, STUBS_PLACES name other files than DATA_DIR/{stations,models,places}.csv.
// Data files are ';'-separated text, '#' lines are comments, the first other line is the header;
// they are read on each request, so a changed file is served at once.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || process.env.STUBS_PORT || 18080);
const dataDir = path.resolve(process.argv[3] || process.env.STUBS_DATA || path.join(__dirname, 'data'));
const files = {
  stations: process.env.STUBS_STATIONS || path.join(dataDir, 'stations.csv'),
  models: process.env.STUBS_MODELS || path.join(dataDir, 'models.csv'),
  places: process.env.STUBS_PLACES || path.join(dataDir, 'places.csv'),
};

// Rows of a data file, the header row first, each an array of trimmed strings.
function readRows(file) {
  return fs.readFileSync(file, 'utf8').split(/\r?\n/)
    .filter((line) => line.trim() && !line.startsWith('#'))
    .map((line) => line.split(';').map((cell) => cell.trim()));
}

// Records keyed by the header's names.
function readRecords(file) {
  const [header, ...rows] = readRows(file);
  return rows.map((row) => Object.fromEntries(header.map((name, i) => [name, row[i] || ''])));
}

const FUELS = ['gasolina 93', 'gasolina 95', 'gasolina 97', 'petroleo diesel'];

function stations() {
  return {
    data: readRecords(files.stations).map((s) => {
      const precios = {};
      for (const fuel of FUELS) if (s[fuel] !== '') precios[fuel] = Number(s[fuel]);
      return {
        id: s.id,
        ubicacion: { latitud: Number(s.latitud), longitud: Number(s.longitud) },
        precios,
        fecha_hora_actualizacion: s.fecha_hora_actualizacion,
        direccion_calle: s.direccion_calle,
        direccion_numero: s.direccion_numero,
        distribuidor: { nombre: s.distribuidor },
        nombre_comuna: s.nombre_comuna,
        horario_atencion: s.horario_atencion,
      };
    }),
  };
}

// "LAT,LNG" -> {lat, lng}, or null when it is not a valid coordinate pair.
function parseLatLng(text) {
  const parts = (text || '').split(',');
  if (parts.length !== 2 || parts.some((t) => !t.trim())) return null;
  const [lat, lng] = parts.map(Number); // NaN for anything that is not a number
  return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? { lat, lng } : null;
}

const rad = (d) => (d * Math.PI) / 180;
const deg = (r) => (r * 180) / Math.PI;
const EARTH_M = 6371000;

// Great-circle distance in metres.
function distance(a, b) {
  const h = Math.sin(rad(b.lat - a.lat) / 2) ** 2 +
    Math.cos(rad(a.lat)) * Math.cos(rad(b.lat)) * Math.sin(rad(b.lng - a.lng) / 2) ** 2;
  return 2 * EARTH_M * Math.asin(Math.min(1, Math.sqrt(h)));
}

// The point a fraction f of the way from a to b along the great circle.
function along(a, b, f) {
  const d = distance(a, b) / EARTH_M;
  if (f === 0 || d === 0) return { lat: a.lat, lng: a.lng };
  if (f === 1) return { lat: b.lat, lng: b.lng };
  const A = Math.sin((1 - f) * d) / Math.sin(d), B = Math.sin(f * d) / Math.sin(d);
  const x = A * Math.cos(rad(a.lat)) * Math.cos(rad(a.lng)) + B * Math.cos(rad(b.lat)) * Math.cos(rad(b.lng));
  const y = A * Math.cos(rad(a.lat)) * Math.sin(rad(a.lng)) + B * Math.cos(rad(b.lat)) * Math.sin(rad(b.lng));
  const z = A * Math.sin(rad(a.lat)) + B * Math.sin(rad(b.lat));
  const round = (v) => Math.round(v * 1e6) / 1e6;
  return { lat: round(deg(Math.atan2(z, Math.hypot(x, y)))), lng: round(deg(Math.atan2(y, x))) };
}

const SPEED_MPS = 40000 / 3600; // 40 km/h
const STEPS = 4;

const distanceText = (m) => (m < 1000 ? `${Math.round(m)} m` : `${(m / 1000).toFixed(1).replace('.', ',')} km`);
function durationText(s) {
  const min = Math.max(s > 0 ? 1 : 0, Math.round(s / 60));
  return min < 60 ? `${min} min` : `${Math.floor(min / 60)} h ${min % 60} min`;
}
const measure = (m) => ({
  distance: { text: distanceText(m), value: Math.round(m) },
  duration: { text: durationText(m / SPEED_MPS), value: Math.round(m / SPEED_MPS) },
});

function directions(q) {
  const origin = parseLatLng(q.origin), destination = parseLatLng(q.destination);
  if (!origin || !destination || !q.key) return { status: 'INVALID_REQUEST', routes: [] };
  const points = [];
  for (let i = 0; i <= STEPS; i++) points.push(along(origin, destination, i / STEPS));
  const steps = [];
  for (let i = 0; i < STEPS; i++) {
    steps.push({ start_location: points[i], end_location: points[i + 1], travel_mode: 'DRIVING',
      ...measure(distance(points[i], points[i + 1])) });
  }
  const lats = points.map((p) => p.lat), lngs = points.map((p) => p.lng);
  return {
    status: 'OK',
    routes: [{
      bounds: {
        northeast: { lat: Math.max(...lats), lng: Math.max(...lngs) },
        southwest: { lat: Math.min(...lats), lng: Math.min(...lngs) },
      },
      legs: [{ ...measure(distance(origin, destination)), start_location: origin, end_location: destination, steps }],
      summary: 'Ruta directa',
    }],
  };
}

// Lower case without accents: "Ñuñoa" -> "nunoa".
const fold = (s) => s.normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();

function places() {
  return readRecords(files.places).map((p) => ({ ...p, lat: Number(p.lat), lng: Number(p.lng),
    description: `${p.name}, ${p.address}` }));
}

function autocomplete(q) {
  if (!q.input || !q.key) return { status: 'INVALID_REQUEST', predictions: [] };
  const text = fold(q.input.trim());
  const near = parseLatLng(q.location);
  const found = places().filter((p) => fold(p.name).includes(text) || fold(p.description).includes(text));
  if (near) found.sort((a, b) => distance(near, a) - distance(near, b));
  return {
    status: found.length ? 'OK' : 'ZERO_RESULTS',
    predictions: found.map((p) => ({ description: p.description, place_id: p.place_id,
      structured_formatting: { main_text: p.name, secondary_text: p.address } })),
  };
}

function details(q) {
  const id = q.placeid || q.place_id;
  if (!id || !q.key) return { status: 'INVALID_REQUEST' };
  const p = places().find((place) => place.place_id === id);
  if (!p) return { status: 'NOT_FOUND' };
  return { status: 'OK', result: { place_id: p.place_id, name: p.name, formatted_address: p.address,
    geometry: { location: { lat: p.lat, lng: p.lng } } } };
}

const routes = {
  '/v3/combustibles/vehicular/estaciones': () => stations(),
  '/bencina-en-linea/v1/emisiones.json': () => ({ data: readRows(files.models) }),
  '/maps/api/directions/json': directions,
  '/maps/api/place/autocomplete/json': autocomplete,
  '/maps/api/place/details/json': details,
};

const server = http.createServer((req, res) => {
  const { pathname, searchParams } = new URL(req.url, 'http://127.0.0.1');
  const query = Object.fromEntries(searchParams);
  const handler = routes[pathname.replace(/\/+$/, '')];
  let status = 200, body;
  if (!handler) [status, body] = [404, { error: `no such service: ${pathname}` }];
  else if (req.method !== 'GET') [status, body] = [405, { error: 'only GET is served' }];
  else {
    try {
      body = handler(query);
    } catch (e) {
      [status, body] = [500, { error: String(e.message || e) }];
    }
  }
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
  const note = body.status || (Array.isArray(body.data) ? `${body.data.length} rows` : body.error);
  console.log(`${new Date().toISOString()} ${req.method} ${req.url} -> ${status} ${note}`);
});

server.listen(port, '127.0.0.1', () => console.log(`stand-in server on http://127.0.0.1:${port}/ serving ${JSON.stringify(files)}`));
