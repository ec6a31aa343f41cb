#!/usr/bin/env python3
"""Writes the resource /img (src/main/resources/img) from sketches.txt beside this script.

The format is SketchGame.loadSlots's: for each slot a big-endian short, the index of its last
point (0 when empty), then always 400 records of x_hi x_lo y_hi y_lo colour.
"""
import os
import struct

here = os.path.dirname(os.path.abspath(__file__))
out = bytearray()
for line in open(os.path.join(here, 'sketches.txt')):
    if line.startswith('#') or ':' not in line:
        continue
    points = [tuple(int(v) for v in p.split(',')) for p in line.split(':', 1)[1].split()]
    out += struct.pack('>h', max(len(points) - 1, 0))
    for x, y, colour in points + [(0, 0, 0)] * (400 - len(points)):
        out += struct.pack('>hhb', x, y, colour)
with open(os.path.join(here, '..', 'resources', 'img'), 'wb') as f:
    f.write(out)
