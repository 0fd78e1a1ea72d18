// Stand-in for Google Cloud Storage and its token service, for the calls GoogleCloudConnection
// makes, on a folder (one file per object, under <folder>/<bucket>/<object>):
//   POST /token                                               service-account token (sign-in: plain)
//   POST /upload/storage/v1/b/<bucket>/o?uploadType=multipart  object upload
//   GET  /storage/v1/b/<bucket>/o/<object>                     object metadata, 404 when missing
//   GET  /download/storage/v1/b/<bucket>/o/<object>?alt=media  object content
// Usage: node gcs-server.js <port> <folder> <key.pem> <cert.pem>   (listens on 127.0.0.1 over TLS)
const https = require('https');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const [port, folder, key, cert] = process.argv.slice(2);

function objectPath(bucket, name) {
  const file = path.resolve(folder, bucket, name);
  if (!file.startsWith(path.resolve(folder) + path.sep)) throw new Error('bad object name');
  return file;
}

function metadata(bucket, name, file) {
  const stat = fs.statSync(file);
  return { kind: 'storage#object', id: `${bucket}/${name}/1`, bucket, name, generation: '1', metageneration: '1',
    size: String(stat.size), contentType: 'application/octet-stream', updated: stat.mtime.toISOString() };
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function multipart(body, contentType) {
  const boundary = /boundary="?([^";]+)"?/.exec(contentType)[1];
  const parts = [];
  let start = body.indexOf(`--${boundary}`);
  while (start >= 0) {
    const next = body.indexOf(`--${boundary}`, start + boundary.length + 2);
    if (next < 0) break;
    const part = body.subarray(start + boundary.length + 2, next);
    const headersEnd = part.indexOf('\r\n\r\n');
    parts.push(part.subarray(headersEnd + 4, part.length - 2));
    start = next;
  }
  return parts;
}

https.createServer({ key: fs.readFileSync(key), cert: fs.readFileSync(cert) }, (req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    try {
      const url = new URL(req.url, 'https://localhost');
      const raw = Buffer.concat(chunks);
      const body = req.headers['content-encoding'] === 'gzip' ? zlib.gunzipSync(raw) : raw;
      let m;
      if (req.method === 'POST' && url.pathname === '/token') {
        send(res, 200, { access_token: 'stand-in', token_type: 'Bearer', expires_in: 3600 });
      } else if (req.method === 'POST' && (m = /^\/upload\/storage\/v1\/b\/([^/]+)\/o$/.exec(url.pathname))) {
        const [meta, media] = multipart(body, req.headers['content-type']);
        const name = JSON.parse(meta.toString()).name;
        const file = objectPath(m[1], name);
        fs.mkdirSync(path.dirname(file), { recursive: true });
        fs.writeFileSync(file, media);
        send(res, 200, metadata(m[1], name, file));
      } else if (req.method === 'GET' && (m = /^\/(download\/)?storage\/v1\/b\/([^/]+)\/o\/(.+)$/.exec(url.pathname))) {
        const name = decodeURIComponent(m[3]);
        const file = objectPath(m[2], name);
        if (!fs.existsSync(file)) {
          send(res, 404, { error: { code: 404, message: `No such object: ${m[2]}/${name}` } });
        } else if (m[1] || url.searchParams.get('alt') === 'media') {
          res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
          res.end(fs.readFileSync(file));
        } else {
          send(res, 200, metadata(m[2], name, file));
        }
      } else {
        send(res, 404, { error: { code: 404, message: `${req.method} ${url.pathname} is not served here` } });
      }
    } catch (e) {
      send(res, 400, { error: { code: 400, message: e.message } });
    }
  });
}).listen(Number(port), '127.0.0.1');
