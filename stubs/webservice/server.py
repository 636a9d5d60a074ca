#!/usr/bin/env python3
"""Local stand-in for the app's web services, served over HTTPS from one process.

It replaces the tag registry (POST /tag/register, POST /tag/register/video), the lookup service
(POST /verify/lookup), the proof service (POST /verify-proof, GET /anchor-log/<tx_hash>) and the
demo licence server (/demo-api/...). Every host name the app calls (registry.example,
api.tagservice.example, api.example, proof-service.example, tags.example, atag.example) points at
this one server, so requests are routed by path alone. Replies are built from what was stored
and what was sent. The proof service keeps a real SHA-256 Merkle tree per rp_id_hash and anchors
its roots in an append-only table of this server's database instead of a blockchain. The demo
licence server never grants a licence. Test helpers: POST /admin/revoke, GET /admin/feedback and
GET /v/<short_id>. They are not authenticated, which is why the server binds 127.0.0.1 by default.

Start it (see make-cert.sh and the hosts file next to this script):
    stubs/webservice/make-cert.sh /tmp/ws-cert
    python3 stubs/webservice/server.py --port 443 --cert /tmp/ws-cert/server.pem \\
        --key /tmp/ws-cert/server.key --data /tmp/ws-data
and start the JVM with
    -Djdk.net.hosts.file=stubs/webservice/hosts
    -Djavax.net.ssl.trustStore=/tmp/ws-cert/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
It prints "ready on PORT" once it listens and exits cleanly on SIGTERM or SIGINT.
"""
import argparse, base64, binascii, hashlib, json, os, re, signal, sqlite3, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PDQ_THRESHOLD = 31            # largest 256-bit Hamming distance that still counts as a match
CLOCK_SKEW = 300              # seconds a registration timestamp may differ from now
MAX_BODY = 16 * 1024 * 1024
KINDS = ("pdq_hash", "pdq_hash_sq30", "pdq_hash_abs800")
CONTRACT, CHAIN_NAME, CHAIN_ID = "atag-anchor-log", "local anchor log", 0
DEMO_REFUSAL = ("Demo activation is not available from this server: it is a local stand-in for "
                "the licence server and never issues a licence key.")
SHORT_ID = re.compile(r"^[A-Za-z0-9_-]{1,64}$")
HOST = re.compile(r"^[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?$")

SCHEMA = """
CREATE TABLE IF NOT EXISTS registrations (
    seq INTEGER PRIMARY KEY AUTOINCREMENT, short_id TEXT NOT NULL UNIQUE, kind TEXT NOT NULL,
    sha256 TEXT NOT NULL, pdq_hash TEXT, pdq_hash_sq30 TEXT, pdq_hash_abs800 TEXT,
    audio_landmarks TEXT, rp_id_hash TEXT NOT NULL, mime_type TEXT NOT NULL, time INTEGER NOT NULL,
    client_timestamp INTEGER NOT NULL, device_id TEXT, atag_signature TEXT NOT NULL,
    signature TEXT NOT NULL);
CREATE INDEX IF NOT EXISTS reg_sha ON registrations(sha256);
CREATE INDEX IF NOT EXISTS reg_rp ON registrations(rp_id_hash);
CREATE TABLE IF NOT EXISTS frames (
    short_id TEXT NOT NULL, idx INTEGER NOT NULL, pdq_hash TEXT NOT NULL,
    pdq_hash_sq30 TEXT NOT NULL, pdq_hash_abs800 TEXT NOT NULL, PRIMARY KEY (short_id, idx));
CREATE TABLE IF NOT EXISTS nonces (nonce TEXT PRIMARY KEY, seen_at INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS revoked (token TEXT PRIMARY KEY, revoked_at INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS anchors (
    seq INTEGER PRIMARY KEY, rp_id_hash TEXT NOT NULL, merkle_root TEXT NOT NULL,
    leaf_count INTEGER NOT NULL, timestamp INTEGER NOT NULL, prev_tx_hash TEXT,
    tx_hash TEXT NOT NULL UNIQUE);
CREATE INDEX IF NOT EXISTS anchor_root ON anchors(rp_id_hash, merkle_root);
CREATE TRIGGER IF NOT EXISTS anchors_no_update BEFORE UPDATE ON anchors
    BEGIN SELECT RAISE(ABORT, 'anchor log is append-only'); END;
CREATE TRIGGER IF NOT EXISTS anchors_no_delete BEFORE DELETE ON anchors
    BEGIN SELECT RAISE(ABORT, 'anchor log is append-only'); END;
CREATE TABLE IF NOT EXISTS feedback (
    id INTEGER PRIMARY KEY AUTOINCREMENT, received_at INTEGER NOT NULL, license_key TEXT,
    feedback_text TEXT, rating INTEGER, body TEXT NOT NULL);
"""


class HttpError(Exception):
    def __init__(self, code, body):
        super().__init__(code)
        self.code, self.body = code, body


def fail(code, detail):
    raise HttpError(code, {"detail": detail})


def sha(data):
    return hashlib.sha256(data).digest()


def b64(value, name, size=None, code=400):
    """Strict standard Base64 (what android.util.Base64 NO_WRAP writes); size is a byte count."""
    if not isinstance(value, str) or not value:
        fail(code, f"{name} is missing or empty")
    try:
        raw = base64.b64decode(value, validate=True)
    except (binascii.Error, ValueError):
        fail(code, f"{name} is not valid base64")
    if size is not None and len(raw) != size:
        fail(code, f"{name} must decode to {size} bytes, got {len(raw)}")
    return raw


def hash_set(obj, where):
    if not isinstance(obj, dict):
        fail(400, f"{where} must be an object")
    return tuple(b64(obj.get(k), f"{where}.{k}", 32).hex() for k in KINDS)


def hamming(a_hex, b_hex):
    return (int(a_hex, 16) ^ int(b_hex, 16)).bit_count()


def best_distance(query, stored):
    """Smallest distance over the three hash kinds, each compared with its own kind."""
    return min(hamming(q, s) for q, s in zip(query, stored))


# ---- Merkle tree over one rp_id_hash's registrations -------------------------------------------

def leaf_of(row):
    record = f"{row['short_id']}|{row['sha256']}|{row['rp_id_hash']}|{row['time']}"
    return sha(record.encode("utf-8"))


def merkle(leaves, index):
    """Root and inclusion proof for leaves[index]; an odd node moves up a level unchanged."""
    level, proof = list(leaves), []
    while len(level) > 1:
        sibling = index ^ 1
        if sibling < len(level):
            proof.append({"position": "right" if sibling > index else "left",
                          "hash": level[sibling].hex()})
        level = [sha(level[i] + level[i + 1]) if i + 1 < len(level) else level[i]
                 for i in range(0, len(level), 2)]
        index //= 2
    return level[0], proof


def recompute(leaf, proof):
    node = leaf
    for step in proof:
        sib = bytes.fromhex(step["hash"])
        node = sha(node + sib) if step["position"] == "right" else sha(sib + node)
    return node


def tx_hash_of(seq, rp_hex, root_hex, count, ts, prev):
    """"0x" + SHA-256 hex of the entry's canonical JSON. The app shows tx_hash as received but puts
    "0x" in front of merkle_root, leaf_hash and the proof hashes, so those stay bare hex."""
    entry = {"seq": seq, "rp_id_hash": rp_hex, "merkle_root": root_hex, "leaf_count": count,
             "timestamp": ts, "prev_tx_hash": prev}
    return "0x" + sha(json.dumps(entry, sort_keys=True, separators=(",", ":")).encode("utf-8")).hex()


def anchor_json(row):
    return {"seq": row["seq"], "rp_id_hash": row["rp_id_hash"], "merkle_root": row["merkle_root"],
            "leaf_count": row["leaf_count"], "timestamp": row["timestamp"],
            "prev_tx_hash": row["prev_tx_hash"], "tx_hash": row["tx_hash"],
            "contract_address": CONTRACT, "chain_name": CHAIN_NAME, "chain_id": CHAIN_ID}


class Store:
    """One SQLite connection shared by all handler threads behind one lock."""

    def __init__(self, path):
        self.db = sqlite3.connect(path, check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        self.lock = threading.Lock()
        with self.lock, self.db:
            self.db.executescript(SCHEMA)

    def rp_leaves(self, rp_hex):
        rows = self.db.execute("SELECT short_id, sha256, rp_id_hash, time FROM registrations "
                               "WHERE rp_id_hash = ? ORDER BY seq", (rp_hex,)).fetchall()
        return [leaf_of(r) for r in rows]

    def append_anchor(self, rp_hex, now):
        leaves = self.rp_leaves(rp_hex)
        root, _ = merkle(leaves, len(leaves) - 1)
        last = self.db.execute("SELECT seq, tx_hash FROM anchors ORDER BY seq DESC LIMIT 1").fetchone()
        seq, prev = (last["seq"] + 1, last["tx_hash"]) if last else (1, None)
        tx = tx_hash_of(seq, rp_hex, root.hex(), len(leaves), now, prev)
        self.db.execute("INSERT INTO anchors (seq, rp_id_hash, merkle_root, leaf_count, timestamp,"
                        " prev_tx_hash, tx_hash) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        (seq, rp_hex, root.hex(), len(leaves), now, prev, tx))


# ---- request handlers ---------------------------------------------------------------------------

def register(store, body, video, host):
    now = int(time.time())
    short_id = body.get("short_id")
    if not isinstance(short_id, str) or not SHORT_ID.match(short_id):
        fail(400, "short_id is missing or malformed")
    device_id = body.get("device_id")
    if device_id is not None and not isinstance(device_id, str):
        fail(400, "device_id must be a string")
    rp_hex = b64(body.get("rp_id_hash"), "rp_id_hash", 32).hex()
    sha_hex = b64(body.get("sha256"), "sha256", 32).hex()
    audio = None
    if video:
        frames = body.get("frames")
        if not isinstance(frames, list) or not frames:
            fail(400, "frames must be a non-empty array")
        frames = [hash_set(f, f"frames[{i}]") for i, f in enumerate(frames)]
        image = (None, None, None)
        if "audio_landmarks" in body:
            audio = body["audio_landmarks"]
            if not isinstance(audio, str):
                fail(400, "audio_landmarks must be a base64 string")
            if audio:
                b64(audio, "audio_landmarks")
    else:
        frames, image = [], hash_set(body, "request")
    mime = body.get("mime_type")
    if not isinstance(mime, str) or not mime:
        fail(400, "mime_type is missing or empty")
    ts = body.get("timestamp")
    if not isinstance(ts, int) or isinstance(ts, bool):
        fail(400, "timestamp must be an integer number of seconds")
    nonce = body.get("nonce")
    if not isinstance(nonce, str) or not nonce:
        fail(400, "nonce is missing or empty")
    token = body.get("integrity_token")
    if token is not None and not isinstance(token, str):
        fail(400, "integrity_token must be a string")
    atag_sig = b64(body.get("atag_signature"), "atag_signature", code=401)
    sig = b64(body.get("signature"), "signature", code=401)
    if abs(now - ts) > CLOCK_SKEW:
        fail(401, f"timestamp is {ts - now:+d} s from server time; the limit is {CLOCK_SKEW} s")
    with store.lock, store.db as db:
        if db.execute("SELECT 1 FROM nonces WHERE nonce = ?", (nonce,)).fetchone():
            fail(401, "nonce has already been used")
        if not token:
            fail(403, "integrity_token is missing or empty")
        if db.execute("SELECT 1 FROM revoked WHERE token = ?", (token,)).fetchone():
            raise HttpError(403, {"detail": {"error_code": "integrity_token_revoked",
                                             "message": "this integrity token has been revoked"}})
        db.execute("INSERT INTO nonces (nonce, seen_at) VALUES (?, ?)", (nonce, now))
        if db.execute("SELECT 1 FROM registrations WHERE short_id = ?", (short_id,)).fetchone():
            db.commit()  # the nonce stays spent even though the short_id is refused
            fail(409, f"short_id {short_id} is already registered")
        db.execute("INSERT INTO registrations (short_id, kind, sha256, pdq_hash, pdq_hash_sq30,"
                   " pdq_hash_abs800, audio_landmarks, rp_id_hash, mime_type, time,"
                   " client_timestamp, device_id, atag_signature, signature)"
                   " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                   (short_id, "video" if video else "image", sha_hex, *image, audio, rp_hex, mime,
                    now, ts, device_id, base64.b64encode(atag_sig).decode(),
                    base64.b64encode(sig).decode()))
        db.executemany("INSERT INTO frames (short_id, idx, pdq_hash, pdq_hash_sq30, pdq_hash_abs800)"
                       " VALUES (?, ?, ?, ?, ?)", [(short_id, i, *f) for i, f in enumerate(frames)])
        store.append_anchor(rp_hex, now)
    return {"short_id": short_id, "url": f"https://{host}/v/{short_id}"}


def lookup(store, body):
    sha_hex = b64(body.get("sha256"), "sha256", 32).hex()
    image = frames = None
    if "pdq_hash" in body or "pdq_hash_sq30" in body or "pdq_hash_abs800" in body:
        image = hash_set(body, "request")
    elif "frames" in body:
        if not isinstance(body["frames"], list):
            fail(400, "frames must be an array")
        frames = [hash_set(f, f"frames[{i}]") for i, f in enumerate(body["frames"])]
    if body.get("audio_landmarks") not in (None, ""):
        b64(body["audio_landmarks"], "audio_landmarks")
    with store.lock:
        row = store.db.execute("SELECT short_id FROM registrations WHERE sha256 = ? ORDER BY seq"
                               " LIMIT 1", (sha_hex,)).fetchone()
        if row:
            return {"status": "registered", "short_id": row["short_id"]}
        best = None  # (sort key, short_id, distance)
        if image:
            for r in store.db.execute("SELECT short_id, pdq_hash, pdq_hash_sq30, pdq_hash_abs800 "
                                      "FROM registrations WHERE kind = 'image' ORDER BY seq"):
                d = best_distance(image, tuple(r[k] for k in KINDS))
                if d <= PDQ_THRESHOLD and (best is None or d < best[0]):
                    best = (d, r["short_id"], d)
        elif frames:
            stored = {}
            for r in store.db.execute("SELECT f.short_id, f.pdq_hash, f.pdq_hash_sq30,"
                                      " f.pdq_hash_abs800 FROM frames f JOIN registrations g"
                                      " ON g.short_id = f.short_id ORDER BY g.seq, f.idx"):
                stored.setdefault(r["short_id"], []).append(tuple(r[k] for k in KINDS))
            for sid, vframes in stored.items():
                hits = [d for d in (min(best_distance(q, s) for s in vframes) for q in frames)
                        if d <= PDQ_THRESHOLD]
                if 2 * len(hits) > len(frames):  # a majority of the query's frames matched
                    dist = round(sum(hits) / len(hits))
                    key = (-len(hits), dist)
                    if best is None or key < best[0]:
                        best = (key, sid, dist)
    if best:
        return {"status": "match", "short_id": best[1], "distance": best[2]}
    return {"status": "not_found", "short_id": None}


def verify_proof(store, body):
    rp_hex = b64(body.get("rp_id_hash"), "rp_id_hash", 32).hex()
    with store.lock:
        leaves = store.rp_leaves(rp_hex)
        if not leaves:
            fail(404, "no registration found for this rp_id_hash")
        root, proof = merkle(leaves, len(leaves) - 1)
        anchor = store.db.execute("SELECT * FROM anchors WHERE rp_id_hash = ? AND merkle_root = ?"
                                  " ORDER BY seq DESC LIMIT 1", (rp_hex, root.hex())).fetchone()
    # Anchored: the current root is in the log, in an entry whose tx_hash still matches its contents.
    anchored = anchor is not None and anchor["tx_hash"] == tx_hash_of(
        anchor["seq"], anchor["rp_id_hash"], anchor["merkle_root"], anchor["leaf_count"],
        anchor["timestamp"], anchor["prev_tx_hash"])
    reply = {"proof_valid": recompute(leaves[-1], proof) == root, "anchored": anchored,
             "merkle_root": root.hex(), "leaf_hash": leaves[-1].hex(),
             "merkle_proof": json.dumps(proof), "leaf_count": len(leaves),
             "contract_address": CONTRACT, "chain_name": CHAIN_NAME, "chain_id": CHAIN_ID}
    if anchor is not None:
        tx = anchor["tx_hash"]
        reply.update(anchor_timestamp=anchor["timestamp"], tx_hash=tx,
                     polygonscan_url=f"https://proof-service.example/anchor-log/{tx}")
    return reply


def registration_json(store, short_id):
    with store.lock:
        row = store.db.execute("SELECT * FROM registrations WHERE short_id = ?", (short_id,)).fetchone()
        if row is None:
            fail(404, "unknown short_id")
        frames = store.db.execute("SELECT pdq_hash, pdq_hash_sq30, pdq_hash_abs800 FROM frames"
                                  " WHERE short_id = ? ORDER BY idx", (short_id,)).fetchall()
    out = {k: row[k] for k in row.keys() if k not in ("seq", "atag_signature", "signature")}
    if row["kind"] == "video":
        out["frames"] = [dict(f) for f in frames]
        for k in KINDS:
            out.pop(k)
    return out


class Handler(BaseHTTPRequestHandler):
    server_version = "webservice-stub/1"
    timeout = 30

    def reply(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def host(self, default):
        h = (self.headers.get("Host") or "").strip()
        return h if HOST.match(h) else default

    def body(self):
        try:
            length = int(self.headers.get("Content-Length", ""))
        except ValueError:
            fail(411, "Content-Length is required")
        if length < 0 or length > MAX_BODY:
            fail(413, "request body too large")
        try:
            obj = json.loads(self.rfile.read(length).decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            fail(400, "body is not valid JSON")
        if not isinstance(obj, dict):
            fail(400, "body must be a JSON object")
        return obj

    def route(self, method):
        store, path = self.server.store, self.path.split("?", 1)[0]
        if path.startswith("/demo-api/"):
            if method == "POST" and path == "/demo-api/feedback":
                body = self.body()
                rating = body.get("rating")
                with store.lock, store.db as db:
                    cur = db.execute("INSERT INTO feedback (received_at, license_key, feedback_text,"
                                     " rating, body) VALUES (?, ?, ?, ?, ?)",
                                     (int(time.time()), body.get("license_key") if isinstance(
                                         body.get("license_key"), str) else None,
                                      body.get("feedback_text") if isinstance(
                                          body.get("feedback_text"), str) else None,
                                      rating if isinstance(rating, int) and not isinstance(
                                          rating, bool) else None, json.dumps(body)))
                return 200, {"status": "ok", "id": cur.lastrowid}
            return 403, {"detail": DEMO_REFUSAL}
        if method == "POST":
            if path == "/tag/register":
                return 200, register(store, self.body(), False, self.host("registry.example"))
            if path == "/tag/register/video":
                return 200, register(store, self.body(), True, self.host("api.tagservice.example"))
            if path == "/verify/lookup":
                return 200, lookup(store, self.body())
            if path == "/verify-proof":
                return 200, verify_proof(store, self.body())
            if path == "/admin/revoke":
                token = self.body().get("integrity_token")
                if not isinstance(token, str) or not token:
                    fail(400, "integrity_token is missing or empty")
                with store.lock, store.db as db:
                    db.execute("INSERT OR IGNORE INTO revoked (token, revoked_at) VALUES (?, ?)",
                               (token, int(time.time())))
                return 200, {"status": "revoked", "integrity_token": token}
        elif method == "GET":
            if path == "/admin/feedback":
                with store.lock:
                    rows = store.db.execute("SELECT * FROM feedback ORDER BY id").fetchall()
                return 200, {"feedback": [dict(r, body=json.loads(r["body"])) for r in rows]}
            if path.startswith("/anchor-log/"):
                tx = "0x" + path[len("/anchor-log/"):].lower().removeprefix("0x")
                with store.lock:
                    row = store.db.execute("SELECT * FROM anchors WHERE tx_hash = ?", (tx,)).fetchone()
                if row is None:
                    fail(404, "no anchor entry with this tx_hash")
                return 200, anchor_json(row)
            if path.startswith("/v/"):
                return 200, registration_json(store, path[3:])
        fail(404, f"no route for {method} {path}")

    def handle_method(self, method):
        try:
            code, obj = self.route(method)
        except HttpError as e:
            code, obj = e.code, e.body
        except Exception as e:  # report, never drop the connection silently
            code, obj = 500, {"detail": f"internal error: {type(e).__name__}: {e}"}
        self.reply(code, obj)

    def do_GET(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")


def main():
    ap = argparse.ArgumentParser(description="HTTPS stand-in for the app's web services")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--data", required=True, help="directory for the sqlite database")
    args = ap.parse_args()
    os.makedirs(args.data, exist_ok=True)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.minimum_version = ssl.TLSVersion.TLSv1_2
    ctx.load_cert_chain(args.cert, args.key)
    ThreadingHTTPServer.allow_reuse_address = True
    httpd = ThreadingHTTPServer((args.bind, args.port), Handler)
    httpd.daemon_threads = True
    httpd.handle_error = lambda _req, addr: sys.stderr.write(
        f"connection from {addr[0]} failed: {sys.exc_info()[1]!r}\n")
    # The handshake runs on first read, in the handler thread, so a slow client cannot stall accept.
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    httpd.store = Store(os.path.join(args.data, "webservice.sqlite3"))
    stop = lambda *_: threading.Thread(target=httpd.shutdown, daemon=True).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(f"ready on {httpd.server_address[1]}", flush=True)
    try:
        httpd.serve_forever()
    finally:
        httpd.server_close()
        httpd.store.db.close()


if __name__ == "__main__":
    main()
