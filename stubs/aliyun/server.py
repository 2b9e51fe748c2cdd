#!/usr/bin/env python3
"""Stand-in for Alibaba Cloud's servers: STS AssumeRole, Dysmsapi SendSms, and Dyvmsapi
SingleCallByTts and QueryCallDetailByCallId, on one port of 127.0.0.1. It is an HTTP proxy for the
core SDK (plain requests, and CONNECT followed by TLS) and an HTTPS endpoint for the Dyvmsapi client.
It accepts only the access key pair in ALIBABA_CLOUD_ACCESS_KEY_ID and ALIBABA_CLOUD_ACCESS_KEY_SECRET,
checking each request's signature. Usage: server.py CERT_DIR (cert.pem and key.pem); prints its port."""
import base64, hashlib, hmac, json, os, re, secrets, socket, ssl, sys, time, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from socketserver import _SocketWriter
from urllib.parse import parse_qsl, quote, urlsplit

KEY_ID = os.environ["ALIBABA_CLOUD_ACCESS_KEY_ID"]
KEY_SECRET = os.environ["ALIBABA_CLOUD_ACCESS_KEY_SECRET"]
TLS = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
TLS.load_cert_chain(os.path.join(sys.argv[1], "cert.pem"), os.path.join(sys.argv[1], "key.pem"))
CALLS = {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        if self.request.recv(1, socket.MSG_PEEK) == b"\x16":
            self.request = TLS.wrap_socket(self.request, server_side=True)
        super().setup()

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile, self.wfile = self.connection.makefile("rb"), _SocketWriter(self.connection)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        body = b""
        while size := int(self.rfile.readline().split(b";")[0], 16):
            body += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return body

    def do_POST(self):
        url, body = urlsplit(self.path), self.read_body()
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        try:
            if self.headers.get("Authorization"):
                check_v3(self, url.path or "/", query, body)
            else:
                check_rpc(self.command, query)
            status, answer = 200, ACTIONS[self.headers.get("x-acs-action") or query.get("Action")](query)
        except Refused as refused:
            status, answer = refused.args[0], {"Code": refused.args[1], "Message": refused.args[2]}
        data = json.dumps(dict(answer, RequestId=str(uuid.uuid4()))).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST

    def log_message(self, *args):
        pass


class Refused(Exception):
    """An error answer: HTTP status, Code and Message."""


def encode(value):
    return quote(value, safe="~")


def canonical(query):
    return "&".join(f"{encode(k)}={encode(v)}" for k, v in sorted(query.items()))


def refuse_key(key_id, signature, expected):
    if key_id != KEY_ID:
        raise Refused(404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.")
    if not hmac.compare_digest(signature, expected):
        raise Refused(400, "SignatureDoesNotMatch", "Specified signature is not matched with our calculation.")


def check_rpc(method, query):
    """Signature version 1.0 of the RPC style, as the core SDK signs SendSms and AssumeRole."""
    signed = {k: v for k, v in query.items() if k != "Signature"}
    text = f"{method}&{encode('/')}&{encode(canonical(signed))}"
    digest = hmac.new(f"{KEY_SECRET}&".encode(), text.encode(), hashlib.sha1).digest()
    refuse_key(query.get("AccessKeyId"), query.get("Signature", ""), base64.b64encode(digest).decode())


def check_v3(request, path, query, body):
    """ACS3-HMAC-SHA256, as the Dyvmsapi client signs its requests."""
    fields = dict(f.split("=", 1) for f in request.headers["Authorization"].split(" ", 1)[1].split(","))
    names = fields.get("SignedHeaders", "").split(";")
    headers = "".join(f"{n}:{request.headers.get(n, '').strip()}\n" for n in names)
    payload = hashlib.sha256(body).hexdigest()
    if request.headers.get("x-acs-content-sha256") != payload:
        raise Refused(400, "InvalidPayload", "The body does not match x-acs-content-sha256.")
    text = "\n".join([request.command, path, canonical(query), headers, ";".join(names), payload])
    text = "ACS3-HMAC-SHA256\n" + hashlib.sha256(text.encode()).hexdigest()
    expected = hmac.new(KEY_SECRET.encode(), text.encode(), hashlib.sha256).hexdigest()
    refuse_key(fields.get("Credential"), fields.get("Signature", ""), expected)


def token():
    return secrets.token_hex(16)


def assume_role(query):
    seconds = int(query.get("DurationSeconds") or 3600)
    if not 900 <= seconds <= 43200:
        raise Refused(400, "InvalidParameter.DurationSeconds", "DurationSeconds must lie in 900..43200.")
    role, session = query["RoleArn"], query["RoleSessionName"]
    expiration = datetime.now(timezone.utc) + timedelta(seconds=seconds)
    return {
        "Credentials": {"AccessKeyId": "STS." + token(), "AccessKeySecret": token(), "SecurityToken": token(),
                        "Expiration": expiration.strftime("%Y-%m-%dT%H:%M:%SZ")},
        "AssumedRoleUser": {"Arn": f"{role}/{session}", "AssumedRoleId": f"{token()}:{session}"},
    }


def invalid(query, phones, template):
    """The business Code and Message of a request that can't be sent, or None."""
    if not all(re.fullmatch(r"\+?\d{5,20}", p) for p in query.get(phones, "").split(",")):
        return "isv.MOBILE_NUMBER_ILLEGAL", f"{phones} is not a phone number."
    if not query.get(template):
        return "isv.TEMPLATE_MISSING_PARAMETERS", f"{template} is missing."
    return None


def send_sms(query):
    fault = invalid(query, "PhoneNumbers", "TemplateCode")
    if not fault and not query.get("SignName"):
        fault = "isv.SMS_SIGNATURE_ILLEGAL", "SignName is missing."
    if not fault and "TemplateParam" in query:
        try:
            if not isinstance(json.loads(query["TemplateParam"]), dict):
                raise ValueError
        except ValueError:
            fault = "isv.INVALID_JSON_PARAM", "TemplateParam is not a JSON object."
    if fault:
        return {"Code": fault[0], "Message": fault[1]}
    return {"Code": "OK", "Message": "OK", "BizId": token()}


def single_call_by_tts(query):
    fault = invalid(query, "CalledNumber", "TtsCode")
    if fault:
        return {"Code": fault[0], "Message": fault[1]}
    call_id = token()
    CALLS[call_id] = dict(query, time=time.time())
    return {"Code": "OK", "Message": "OK", "CallId": call_id}


def query_call_detail(query):
    call = CALLS.get(query.get("CallId"))
    answer = {"Code": "OK", "Message": "OK"}
    if call and query.get("ProdId") in ("11000000300006", "11010000138001") \
            and 0 <= call["time"] * 1000 - int(query.get("QueryDate") or 0) < 86400000:
        start = datetime.fromtimestamp(call["time"]).strftime("%Y-%m-%d %H:%M:%S")
        answer["Data"] = json.dumps({"callee": call["CalledNumber"], "calleeShowNumber": call.get("CalledShowNumber"),
                                     "outId": call.get("OutId"), "state": "finished", "startDate": start})
    return answer


ACTIONS = {"AssumeRole": assume_role, "SendSms": send_sms, "SingleCallByTts": single_call_by_tts,
           "QueryCallDetailByCallId": query_call_detail}

server = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
