#!/usr/bin/env python3
"""Stand-in for the game's server, which is not ours and is not rebuilt: it receives what the
MIDlet sends (sketches, photos, mails), stores it in a folder and answers as the MIDlet expects.
No mail leaves this machine; each mail is kept as a file.

    python3 stubs/server/server.py [PORT [FOLDER]]      defaults: 8642 target/server

The JAD's serverURL setting (http://127.0.0.1:8642/) points the MIDlet at it.

POST /Upload  an image file (BMP, PNG or JPEG): stored as upload-N.bmp/.png/.jpg; the answer is
              200 with the stored name, the reference that a mail then carries; else 415.
POST /Mail    Kind|Lang|session|name|reference|address1|address2| : stored as mail-N.txt and
              answered 200; 400 when a field is missing or the reference names no upload.
GET  /NAME    a stored file (the link that a mail's reference stands for).
"""
import functools
import http.server
import os
import sys

IMAGE_TYPES = {b'BM': '.bmp', b'\x89PNG': '.png', b'\xff\xd8': '.jpg'}


class Handler(http.server.SimpleHTTPRequestHandler):

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.path == '/Upload':
            kind = [ext for magic, ext in IMAGE_TYPES.items() if body.startswith(magic)]
            if not kind:
                return self.answer(415, b'not an image')
            name = self.store('upload', kind[0], body)
            return self.answer(200, name.encode())
        if self.path == '/Mail':
            fields = body.split(b'|')
            reference = fields[4].decode('latin-1') if len(fields) == 8 else ''
            if not reference or os.path.basename(reference) != reference \
                    or not os.path.isfile(os.path.join(self.directory, reference)):
                return self.answer(400, b'bad mail')
            return self.answer(200, self.store('mail', '.txt', body).encode())
        self.answer(404, b'no such service')

    def store(self, prefix, ext, body):
        number = 1 + sum(1 for f in os.listdir(self.directory) if f.startswith(prefix + '-'))
        name = '%s-%d%s' % (prefix, number, ext)
        with open(os.path.join(self.directory, name), 'wb') as out:
            out.write(body)
        return name

    def answer(self, code, text):
        self.send_response(code)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(text)))
        self.end_headers()
        self.wfile.write(text)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    folder = sys.argv[2] if len(sys.argv) > 2 else 'target/server'
    os.makedirs(folder, exist_ok=True)
    handler = functools.partial(Handler, directory=folder)
    print('server stand-in on 127.0.0.1:%d, storing in %s' % (port, folder), flush=True)
    http.server.HTTPServer(('127.0.0.1', port), handler).serve_forever()
