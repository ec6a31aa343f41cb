#!/usr/bin/env python3
"""Writes ../resources/a_stg.txt, the 60 boards that Animation.loadStages() reads: per stage
10 rows of 10 cell codes from "0.:*bB123rRyYgGpP", each row ended by CR LF, then a blank line.
Each board is drawn from a shape and a set of blocks chosen by its number (fixed seeds), and
kept only if winnable() clears it, as Animation.hitCell does, without the power capsule."""
import os
import random

ONE, TWO = "bryg p", "BRYG P"   # index 4 is unused: one-hit and two-hit colours line up


def shape(kind, rnd):
    m = [[False] * 10 for _ in range(10)]
    for r in range(10):
        for c in range(10):
            d = abs(c - 4.5)
            m[r][c] = [
                r % 2 == 0 and r < 7,                            # stripes
                r < 8 and d <= r / 2 + 0.5,                      # pyramid
                abs(r - 4) + d <= 4.5,                           # diamond
                (r + c) % 2 == 0 and r < 8,                      # checkerboard
                r < 8 and (r in (0, 7) or c in (0, 9) or 2 <= r <= 5 and 3 <= c <= 6),  # frame
                c % 3 != 2 and r < 8,                            # columns
                r < 9 and (abs(c - r) < 1 or abs(9 - c - r) < 1 or r == 0),  # cross
                (r - 4) ** 2 + (d * 0.9) ** 2 <= 16,             # ball
                (r + (c // 2) % 2 * 2) % 4 < 2 and r < 8,        # zigzag
                r < 8 and (c >= r or 9 - c >= r + 3),            # stairs
            ][kind] if kind < 10 else False
    if kind == 10:                                               # mirrored blob
        for r in range(8):
            for c in range(5):
                m[r][c] = m[r][9 - c] = rnd.random() < 0.55
    return m


def make(n, rnd):
    group, kind = n // 10, (n * 7 + n // 10) % 11
    m = shape(kind, rnd)
    g = [["0"] * 10 for _ in range(10)]
    colours = rnd.sample([0, 1, 2, 3, 5], 2 + min(group, 3))
    for r in range(10):
        for c in range(10):
            if m[r][c]:
                col = colours[(r // 2 + (c in (0, 9))) % len(colours)]
                g[r][c] = TWO[col] if rnd.random() < 0.1 + group * 0.08 and n > 2 else ONE[col]
    low = max(r for r in range(10) if any(m[r])) + 1
    if n >= 5 and n % 3 != 1:                        # a shield with gaps under the shape
        gaps = rnd.sample(range(10), 3)
        for c in range(10):
            if c not in gaps and low < 10 and rnd.random() < 0.2 + group * 0.1:
                g[low][c] = "*"
    if n >= 7 and n % 4 == 3:                        # tiers: 1 first, then 2, then 3
        for r in range(10):
            for c in range(10):
                if g[r][c] in ONE + TWO and r < 3:
                    g[r][c] = "321"[r]
    if n >= 20 and n % 2 == 0:                       # gates: one kind on each side
        side = rnd.randrange(2)
        for c in range(10):
            if low < 10 and g[low][c] == "0":
                g[low][c] = ":" if (c < 5) == (side == 0) else "."
    if n >= 12 and n % 5 == 2:                       # solid blocks scattered inside
        for _ in range(3 + group):
            r, c = rnd.randrange(low), rnd.randrange(10)
            if g[r][c] != "0":
                g[r][c] = "*"
    return ["".join(row) for row in g]


def winnable(rows):
    g = [list(r) for r in rows]
    seen = set()
    while True:
        key = "".join("".join(r) for r in g)
        if key in seen:
            return False
        seen.add(key)
        if not any(ch in "bB123rRyYgGpP" for ch in key):
            return True
        # cells open to the ball, from below the board
        reach, todo = set(), [(10, c) for c in range(10)]
        while todo:
            r, c = todo.pop()
            if (r, c) in reach:
                continue
            reach.add((r, c))
            for rr, cc in ((r - 1, c), (r + 1, c), (r, c - 1), (r, c + 1)):
                if 0 <= rr < 10 and 0 <= cc < 10 and g[rr][cc] in "0.":
                    todo.append((rr, cc))
        hit = {(rr, cc) for r, c in reach for rr, cc in ((r - 1, c), (r + 1, c), (r, c - 1), (r, c + 1))
               if 0 <= rr < 10 and 0 <= cc < 10 and g[rr][cc] not in "0."}
        broke = [(r, c) for r, c in hit if g[r][c] in "bB1rRyYgGpP"]
        for r, c in broke:
            g[r][c] = "0"
        flat = "".join("".join(r) for r in g)
        if hit and "1" not in flat:                  # no tier 1 left: 2 -> 1, 3 -> 2
            g = [[{"2": "1", "3": "2"}.get(ch, ch) for ch in r] for r in g]
        elif hit and "2" not in flat:
            g = [[{"3": "2"}.get(ch, ch) for ch in r] for r in g]
        if not broke and any(g[r][c] == ":" for r, c in hit):
            g = [[{":": ".", ".": ":"}.get(ch, ch) for ch in r] for r in g]


def main():
    out = []
    for n in range(60):
        rnd = random.Random(n)
        rows = make(n, rnd)
        while not winnable(rows):
            rows = make(n, rnd)
        out.append("".join(r + "\r\n" for r in rows) + "\r\n")
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources", "a_stg.txt")
    with open(path, "w", newline="") as f:
        f.write("".join(out))


if __name__ == "__main__":
    main()
