// Stand-in for the app's backend: an in-memory server for local runs and tests.
// REST (Node's http module, JSON in and out, field names as in the app's DTOs) plus socket.io on the
// same port for the peer_unlocked / peer_locked pushes. All state is lost when the process ends.
// Error replies are short plain-text messages: the app shows them to the user as they are.
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT) || 8765;
const HOST = '127.0.0.1';
const ONLINE_WINDOW_MS = 2 * 60 * 1000;

// ---- in-memory state ----
const users = new Map();       // id -> { id, name, email, passwordHash, salt, connectionCode, sharingEnabled }
const tokens = new Map();      // token -> userId
const connections = [];        // { id, a, b, createdAt }
const steps = new Map();       // `${userId}|${date}` -> { stepCount, updatedAt, isActive, lastActiveAt }
const activity = new Map();    // userId -> { isLocked, unlockedAt, lockedAt, lastSeen }
let nextUserId = 1;
let nextConnectionId = 1;

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };

const nowIso = () => new Date().toISOString();
const hashPassword = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');
const isText = (v) => typeof v === 'string' && v.trim() !== '';
const userDto = (u) => ({ id: u.id, name: u.name, email: u.email, connectionCode: u.connectionCode, sharingEnabled: u.sharingEnabled });
const peerDto = (u) => ({ id: u.id, name: u.name, sharingEnabled: u.sharingEnabled });
const activityOf = (userId) => {
  if (!activity.has(userId)) activity.set(userId, { isLocked: true, unlockedAt: null, lockedAt: null, lastSeen: 0 });
  return activity.get(userId);
};

function newConnectionCode() {
  const alphabet = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789';
  const taken = new Set([...users.values()].map((u) => u.connectionCode));
  let code;
  do {
    code = Array.from({ length: 6 }, () => alphabet[crypto.randomInt(alphabet.length)]).join('');
  } while (taken.has(code));
  return code;
}

function issueToken(user) {
  const token = crypto.randomBytes(32).toString('hex');
  tokens.set(token, user.id);
  return { token, user: userDto(user) };
}

const peerIdsOf = (userId) =>
  connections.filter((c) => c.a === userId || c.b === userId).map((c) => (c.a === userId ? c.b : c.a));
const areConnected = (x, y) => connections.some((c) => (c.a === x && c.b === y) || (c.a === y && c.b === x));

// The target user must exist (404) and be connected to the caller (403).
function connectedPeer(caller, userId) {
  const peer = users.get(userId);
  if (!peer) fail(404, 'User not found');
  if (!areConnected(caller.id, peer.id)) fail(403, 'Not connected to this user');
  return peer;
}

function requireDate(date) {
  if (typeof date !== 'string' || !/^\d{4}-\d{2}-\d{2}$/.test(date) || Number.isNaN(Date.parse(date))) fail(400, 'date must be YYYY-MM-DD');
  return date;
}

// occurredAt is epoch milliseconds; absent means now.
function eventTime(body) {
  if (body.occurredAt === undefined || body.occurredAt === null) return new Date();
  const d = new Date(body.occurredAt);
  if (typeof body.occurredAt !== 'number' || Number.isNaN(d.getTime())) fail(400, 'occurredAt must be epoch milliseconds');
  return d;
}

function isOnline(userId) {
  const a = activityOf(userId);
  const hasSocket = (io.sockets.adapter.rooms.get(userId)?.size || 0) > 0;
  return hasSocket || Date.now() - a.lastSeen < ONLINE_WINDOW_MS;
}

function pushToPeers(userId, event, payload) {
  const peers = peerIdsOf(userId);
  if (peers.length) io.to(peers).emit(event, payload);
}

function connectionResponse(c, callerId) {
  const peer = users.get(c.a === callerId ? c.b : c.a);
  return { id: c.id, status: 'accepted', peer: peerDto(peer), createdAt: c.createdAt };
}

// ---- routes: [method, path pattern, handler(ctx) -> [status, body], public] ----
const routes = [
  ['POST', /^\/auth\/register$/, ({ body }) => {
    const { name, email, password } = body;
    if (!isText(name) || !isText(email) || !isText(password)) fail(400, 'Name, email and password are required');
    const lower = email.trim().toLowerCase();
    if ([...users.values()].some((u) => u.email.toLowerCase() === lower)) fail(409, 'Email already registered');
    const salt = crypto.randomBytes(16).toString('hex');
    const user = {
      id: String(nextUserId++), name: name.trim(), email: email.trim(),
      passwordHash: hashPassword(password, salt), salt, connectionCode: newConnectionCode(), sharingEnabled: true,
    };
    users.set(user.id, user);
    return [201, issueToken(user)];
  }, true],

  ['POST', /^\/auth\/login$/, ({ body }) => {
    const { email, password } = body;
    if (!isText(email) || !isText(password)) fail(400, 'Email and password are required');
    const lower = email.trim().toLowerCase();
    const user = [...users.values()].find((u) => u.email.toLowerCase() === lower);
    if (!user) fail(401, 'Invalid email or password');
    const given = Buffer.from(hashPassword(password, user.salt), 'hex');
    if (!crypto.timingSafeEqual(given, Buffer.from(user.passwordHash, 'hex'))) fail(401, 'Invalid email or password');
    return [200, issueToken(user)];
  }, true],

  ['GET', /^\/connections$/, ({ user }) =>
    [200, connections.filter((c) => c.a === user.id || c.b === user.id).map((c) => connectionResponse(c, user.id))]],

  ['POST', /^\/connections$/, ({ user, body }) => {
    if (!isText(body.connectionCode)) fail(400, 'connectionCode is required');
    const peer = [...users.values()].find((u) => u.connectionCode === body.connectionCode.trim());
    if (!peer) fail(404, 'No user with that connection code');
    if (peer.id === user.id) fail(400, 'You cannot connect to yourself');
    if (areConnected(user.id, peer.id)) fail(409, 'Already connected to this user');
    const c = { id: String(nextConnectionId++), a: user.id, b: peer.id, createdAt: nowIso() };
    connections.push(c);
    return [201, connectionResponse(c, user.id)];
  }],

  ['PUT', /^\/steps\/sync$/, ({ user, body }) => {
    const { stepCount, date } = body;
    if (!Number.isInteger(stepCount) || stepCount < 0) fail(400, 'stepCount must be a non-negative integer');
    requireDate(date);
    const key = `${user.id}|${date}`;
    const isActive = body.isActive === true;
    const now = nowIso();
    const lastActiveAt = isActive ? now : (steps.get(key)?.lastActiveAt ?? null);
    steps.set(key, { stepCount, updatedAt: now, isActive, lastActiveAt });
    return [200, { success: true }];
  }],

  ['GET', /^\/steps\/me$/, ({ user, query }) => {
    const date = requireDate(query.get('date'));
    const s = steps.get(`${user.id}|${date}`);
    return [200, { date, stepCount: s?.stepCount ?? 0, updatedAt: s?.updatedAt ?? null, isActive: s?.isActive ?? false, lastActiveAt: s?.lastActiveAt ?? null }];
  }],

  ['GET', /^\/steps\/user\/([^/]+)$/, ({ user, params, query }) => {
    const peer = connectedPeer(user, params[0]);
    const date = requireDate(query.get('date'));
    const s = steps.get(`${peer.id}|${date}`);
    return [200, {
      userId: peer.id, userName: peer.name, date, stepCount: s?.stepCount ?? 0,
      updatedAt: s?.updatedAt ?? null, isActive: s?.isActive ?? false, lastActiveAt: s?.lastActiveAt ?? null,
    }];
  }],

  ['PUT', /^\/activity\/unlock$/, ({ user, body }) => {
    const a = activityOf(user.id);
    a.isLocked = false;
    a.unlockedAt = eventTime(body).toISOString();
    a.lastSeen = Date.now();
    pushToPeers(user.id, 'peer_unlocked', { userId: user.id, unlockedAt: a.unlockedAt });
    return [200, { success: true, unlockedAt: a.unlockedAt }];
  }],

  ['PUT', /^\/activity\/lock$/, ({ user, body }) => {
    const a = activityOf(user.id);
    a.isLocked = true;
    a.lockedAt = eventTime(body).toISOString();
    pushToPeers(user.id, 'peer_locked', { userId: user.id, lockedAt: a.lockedAt });
    return [200, { success: true }];
  }],

  ['PUT', /^\/activity\/heartbeat$/, ({ user }) => {
    activityOf(user.id).lastSeen = Date.now();
    return [204, null];
  }],

  ['GET', /^\/activity\/me$/, ({ user }) => {
    const a = activityOf(user.id);
    return [200, { unlockedAt: a.unlockedAt, isLocked: a.isLocked, isOnline: isOnline(user.id) }];
  }],

  ['GET', /^\/activity\/peer\/([^/]+)$/, ({ user, params }) => {
    const peer = connectedPeer(user, params[0]);
    const a = activityOf(peer.id);
    return [200, { userId: peer.id, unlockedAt: a.unlockedAt, isLocked: a.isLocked, isOnline: isOnline(peer.id) }];
  }],
];

// ---- HTTP plumbing ----
function userFromAuthHeader(header) {
  const m = /^Bearer\s+(\S+)$/i.exec(header || '');
  return m && tokens.has(m[1]) ? users.get(tokens.get(m[1])) : null;
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('error', reject);
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString('utf8').trim();
      if (!text) return resolve({});
      try {
        const body = JSON.parse(text);
        resolve(body && typeof body === 'object' && !Array.isArray(body) ? body : {});
      } catch {
        reject(new HttpError(400, 'Invalid JSON body'));
      }
    });
  });
}

function send(res, status, body) {
  if (body === null) return res.writeHead(status).end();
  const isJson = typeof body !== 'string';
  const text = isJson ? JSON.stringify(body) : body;
  res.writeHead(status, { 'Content-Type': isJson ? 'application/json; charset=utf-8' : 'text/plain; charset=utf-8' });
  res.end(text);
}

async function handle(req, res) {
  const url = new URL(req.url, `http://${HOST}`);
  res.on('finish', () => console.log(`${req.method} ${url.pathname} ${res.statusCode}`));
  try {
    let match = null;
    const route = routes.find(([method, pattern]) => method === req.method && (match = pattern.exec(url.pathname)));
    if (!route) fail(404, 'Not found');
    const [, , handler, isPublic] = route;
    const user = userFromAuthHeader(req.headers.authorization);
    if (!isPublic && !user) fail(401, 'Unauthorized');
    const body = await readJson(req);
    const params = match.slice(1).map((p) => { try { return decodeURIComponent(p); } catch { return fail(404, 'Not found'); } });
    const [status, reply] = handler({ user, body, query: url.searchParams, params });
    send(res, status, reply);
  } catch (err) {
    if (err instanceof HttpError) return send(res, err.status, err.message);
    console.error(err);
    send(res, 500, 'Internal server error');
  }
}

const server = http.createServer(handle);

// ---- socket.io: handshake auth {token}; each socket joins the room named by its user id ----
const io = new Server(server);
io.use((socket, next) => {
  const userId = tokens.get(socket.handshake.auth?.token);
  if (!userId) return next(new Error('Unauthorized'));
  socket.data.userId = userId;
  next();
});
io.on('connection', (socket) => {
  socket.join(socket.data.userId);
  console.log(`socket connected user=${socket.data.userId}`);
  socket.on('disconnect', () => console.log(`socket disconnected user=${socket.data.userId}`));
});

server.listen(PORT, HOST, () => console.log(`stub backend listening on http://${HOST}:${PORT}/`));
