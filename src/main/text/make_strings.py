#!/usr/bin/env python3
"""Writes src/main/resources/strings.bin from the text files beside this script.

Run from anywhere: python3 src/main/text/make_strings.py

Each language has one UTF-8 file (en, fr, it, de, es, pt: the order of AppState.language).
A file holds two sections: [main], the table AppState.strings, and [help], Background's help
and credits table AppState.helpTexts. A line is "id<TAB>text"; a text with spaces at either
end is written in double quotes. Lines starting with # and blank lines are skipped, and ids
that a file leaves out are empty strings.

The output is what RecordStoreManager.readStrings reads: one big-endian int per block giving
the block's absolute offset, then the blocks. Blocks 0-5 are the main table of each language,
blocks 6-11 the help table. A block is a short count, a short longest length, the lengths
(7 bits a byte, the high bit saying that a second byte holds bits 7 and up), then the
characters, one ISO-8859-1 byte each.
"""
import os
import re
import struct

LANGUAGES = ['en', 'fr', 'it', 'de', 'es', 'pt']
TABLES = ['main', 'help']
HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources', 'strings.bin')


def read_language(name):
    tables = {table: {} for table in TABLES}
    section = None
    with open(os.path.join(HERE, name + '.txt'), encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip('\n')
            if not line.strip() or line.startswith('#'):
                continue
            if line.startswith('['):
                section = tables[line.strip('[] ')]
                continue
            match = re.match(r'(\d+)(?:\t|$)(.*)', line)
            if match is None or section is None:
                raise SystemExit('%s.txt:%d: expected "id<TAB>text"' % (name, number))
            text = match.group(2)
            if len(text) >= 2 and text[0] == text[-1] == '"':
                text = text[1:-1]
            section[int(match.group(1))] = text
    return tables


def block(texts, count):
    data = [texts.get(i, '').encode('latin-1') for i in range(count)]
    out = struct.pack('>hh', count, max(len(d) for d in data))
    for d in data:
        out += bytes([len(d)]) if len(d) < 128 else bytes([len(d) & 127 | 128, len(d) >> 7])
    return out + b''.join(data)


def main():
    languages = [read_language(name) for name in LANGUAGES]
    blocks = []
    for table in TABLES:
        english = languages[0][table]
        count = max(english) + 1
        for name, language in zip(LANGUAGES, languages):
            missing = sorted(i for i in english if english[i] and not language[table].get(i))
            if missing or set(language[table]) - set(english):
                raise SystemExit('%s.txt [%s]: ids differ from en.txt: %s' % (name, table, missing))
            blocks.append(block(language[table], count))
    offset = 4 * len(blocks)
    header = b''
    for b in blocks:
        header += struct.pack('>i', offset)
        offset += len(b)
    with open(OUT, 'wb') as f:
        f.write(header + b''.join(blocks))


if __name__ == '__main__':
    main()
