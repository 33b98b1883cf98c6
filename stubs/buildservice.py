#!/usr/bin/env python3
"""Stand-in for the Docker engine, its registry and the remote build service, which can't be had here.

Docker Engine API on 127.0.0.1:2375 (build and push; the registry is kept in memory), and the build
service as an HTTP proxy on 127.0.0.1:PORT (default 8035) for http://api.buildservice.example:
a pushed image is "run" by unpacking its build context and running its Dockerfile's CMD with sh -c.
Usage: python3 stubs/buildservice.py [PORT]"""
import hashlib, io, json, os, re, subprocess, sys, tarfile, tempfile, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

images, registry, builds = {}, {}, {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while size := int(self.rfile.readline().split(b";")[0], 16):
                data += self.rfile.read(size)
                self.rfile.readline()
            while self.rfile.readline().strip():
                pass
            return data
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def send(self, code, data, kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def stream(self, items):
        self.send(200, b"".join(json.dumps(item).encode() + b"\n" for item in items))


class Docker(Handler):
    def do_POST(self):
        url = urlsplit(self.path)
        path, query = re.sub(r"^/v[\d.]+", "", url.path), parse_qs(url.query)
        context = self.body()
        if path == "/build":
            self.stream(build(context, query["t"][0], query.get("dockerfile", ["Dockerfile"])[0]))
        elif m := re.fullmatch(r"/images/(.+)/push", path):
            name = unquote(m.group(1)) + (":" + query["tag"][0] if query.get("tag", [""])[0] else "")
            self.stream(push(name))
        else:
            self.send(404, b'{"message":"not found"}')


def build(context, tag, dockerfile):
    try:
        with tarfile.open(fileobj=io.BytesIO(context)) as tar:
            text = tar.extractfile(dockerfile).read().decode()
    except (KeyError, AttributeError, tarfile.TarError):
        message = "Cannot locate specified Dockerfile: " + dockerfile
        return [{"error": message, "errorDetail": {"message": message}}]
    steps = [line for line in map(str.strip, text.splitlines()) if line and not line.startswith("#")]
    digest = hashlib.sha256(context).hexdigest()
    images[tag] = (context, steps, digest)
    return ([{"stream": f"Step {i}/{len(steps)} : {step}\n"} for i, step in enumerate(steps, 1)]
            + [{"aux": {"ID": "sha256:" + digest}}, {"stream": f"Successfully built {digest[:12]}\n"}])


def push(name):
    if name not in images:
        message = "An image does not exist locally with the tag: " + name
        return [{"error": message, "errorDetail": {"message": message}}]
    context, _, layer = registry[name] = images[name]
    total = len(context)
    return ([{"status": "Pushing", "id": layer[:12], "progressDetail": {"current": min(c, total), "total": total}}
             for c in range(0, total + 65536, 65536)]
            + [{"status": f"{name.rsplit(':', 1)[1]}: digest: sha256:{layer} size: {total}"}])


class BuildService(Handler):
    def do_GET(self):
        path = urlsplit(self.path).path
        if m := re.fullmatch(r"/project/([^/]+)/build", path):
            build_id = str(uuid.uuid4())
            options = {"registry": "localhost:5000", "image": "project-" + m.group(1), "tag": build_id,
                       "protocoll": "http", "buildId": build_id}
            builds[build_id] = {"image": f"localhost:5000/project-{m.group(1)}:{build_id}", "status": "WAITING"}
            return self.send(200, json.dumps(options).encode())
        m = re.fullmatch(r"/build/([^/]+)/(status|download)", path)
        run = m and builds.get(m.group(1))
        if run and m.group(2) == "status":
            self.send(200, json.dumps(run["status"]).encode())
        elif run and run["status"] == "FINISHED":
            out = io.BytesIO()
            with tarfile.open(fileobj=out, mode="w:gz") as tar:
                tar.add(os.path.join(run["dir"], "build"), "build")
            self.send(200, out.getvalue(), "application/gzip")
        else:
            self.send(404, b"not found", "text/plain")

    def do_POST(self):
        self.body()
        m = re.fullmatch(r"/build/([^/]+)/start", urlsplit(self.path).path)
        run = m and builds.get(m.group(1))
        if not run:
            return self.send(404, b"not found", "text/plain")
        if run["image"] not in registry:
            run["status"] = "FAILED"
            return self.send(200, b"{}")
        context, steps, _ = registry[run["image"]]
        run["dir"] = tempfile.mkdtemp(prefix="buildservice-")
        with tarfile.open(fileobj=io.BytesIO(context)) as tar:
            tar.extractall(run["dir"], filter="data")
        command = [step[4:] for step in steps if step.upper().startswith("CMD ")][-1]
        run["status"] = "RUNNING"
        threading.Thread(target=execute, args=(run, command)).start()
        self.send(200, b"{}")


def execute(run, command):
    result = subprocess.run(["sh", "-c", command], cwd=run["dir"])
    run["status"] = "FINISHED" if result.returncode == 0 else "FAILED"


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8035
    docker = ThreadingHTTPServer(("127.0.0.1", 2375), Docker)
    threading.Thread(target=docker.serve_forever, daemon=True).start()
    print(f"Docker engine stand-in on 127.0.0.1:2375, build service on 127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), BuildService).serve_forever()
