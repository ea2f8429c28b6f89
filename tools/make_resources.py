#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources: ud.bin and ur.bin as
MenuScreen.loadData reads them, one plain single-colour PNG per animation set and a silent
music.wav. Art and music are missing: nothing here is a picture."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# UI images: 0 the cursor box, 1 the loading bar.
IMAGES = [png(8, 8, (255, 220, 0)), png(200, 8, (60, 200, 60))]
FRAMES = [[0, 0, 0, 8, 8], [1, 0, 0, 200, 8]]

# Layouts: id -> rects (left, top, width, height) on the 240x320 screen.
LAYOUTS = {
    0: [(70, 250, 100, 20), (40, 250, 16, 20), (184, 250, 16, 20)],
    512: [(20, 290, 200, 8), (20, 200, 200, 60)],
    65536: [(50, 4, 80, 6), (50, 12, 80, 6), (50, 20, 80, 6), (4, 4, 40, 24), (4, 290, 24, 24), (32, 290, 24, 24)]
    + [(160 + 26 * k, 290, 24, 24) for k in range(3)] + [(136 + 20 * k, 4, 16, 16) for k in range(5)]
    + [(180, 40, 24, 16), (180, 58, 40, 16), (4, 34, 24, 16), (32, 34, 60, 4), (32, 40, 60, 4),
       (70, 290, 40, 24), (114, 290, 40, 24)],
    196608: [(8 + 46 * k, 4, 40, 24) for k in range(5)],
    197120: [(12, 40, 216, 250), (70, 44, 100, 18)],
    197376: [(20, 66, 40, 20), (64, 66, 40, 20), (20, 92, 80, 90), (112, 90, 100, 12), (112, 104, 100, 4),
             (112, 112, 100, 12), (112, 126, 100, 4), (112, 134, 100, 12), (112, 148, 100, 4), (60, 190, 60, 14),
             (160, 190, 60, 14), (60, 208, 60, 14), (160, 208, 60, 14), (60, 226, 60, 14), (60, 244, 140, 14),
             (112, 80, 84, 100)],
    197378: [(142, 116, 60, 12), (116, 131, 76, 4)],
    197632: [(100, 70, 40, 40), (40, 120, 40, 40), (100, 170, 40, 40), (160, 120, 40, 40), (20, 220, 200, 60),
             (100, 110, 40, 50)],
    197633: [(90, 130, 60, 20), (90, 152, 60, 20)],
    197888: [(40 + 56 * (k % 3), 70 + 44 * (k // 3), 40, 40) for k in range(9)]
    + [(210, 70, 8, 128), (20, 210, 200, 50), (20, 266, 200, 16)],
    197890: [(150, 70 + 22 * k, 60, 20) for k in range(5)],
    198144: [(40 + 50 * c, 66 + 28 * r, 24, 24) for r, c in
             [(0, 0), (0, 1), (1, 0), (1, 1), (2, 0), (2, 1), (2, 2), (3, 0), (3, 1), (4, 0)]]
    + [(20, 210, 200, 16), (20, 228, 200, 40), (20, 272, 200, 14)],
    198400: [(24, 70 + 28 * k, 170, 24) for k in range(3)] + [(24, 160, 190, 100), (204, 70, 8, 80)],
    262144: [(70, 110 + 30 * k, 100, 24) for k in range(4)],
    327680: [(12, 40, 216, 250), (70, 44, 100, 18)],
    327681: [(40 + 56 * (k % 3), 70 + 44 * (k // 3), 40, 40) for k in range(9)]
    + [(210, 70, 8, 128), (20, 206, 200, 44), (150, 252, 60, 14), (20, 268, 80, 14), (100, 268, 60, 14)],
    393472: [(30, 130, 180, 60)],
}

# Drawable groups: id -> (frame, x, y) entries. The title marks its entry by the box's place.
DRAWN = {524288 + k: [(0, 0, 0)] for k in range(3)}
DRAWN.update({256 + k: [(0, -50 + 20 * (k - (k > 2)), 0)] for k in range(8)})
DRAWN[513] = [(1, 0, 0)]

# Every group, page and item MenuScreen draws: group -> pages -> item count.
ITEMS = {0: [3, 8, 2], 1: [8, 1, 5, 1, 2], 2: [6], 3: [3, 2, 1, 3, 4, 3, 12, 4], 4: [3], 5: [3], 6: [1, 1],
         7: [13, 13, 13], 8: [3], 9: [1, 1, 1, 13, 13, 13, 13]}

rect_frames = {}


def rect_frame(width, height):
    if (width, height) not in rect_frames:
        rect_frames[(width, height)] = len(FRAMES)
        FRAMES.append([-1, 0, 0, 0, width, height])
    return rect_frames[(width, height)]


def entries(ident):
    if ident in LAYOUTS:
        return [(rect_frame(w, h), left + w // 2 - 120, top + h // 2 - 160) for left, top, w, h in LAYOUTS[ident]]
    return DRAWN.get(ident, [(rect_frame(2, 2), 0, 0)])


def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


groups = []
for group in sorted(ITEMS):
    pages = []
    for page, count in enumerate(ITEMS[group]):
        pages.append([entries(group << 16 | page << 8 | item) for item in range(count)])
    groups.append(pages)

ud = b""
for group in groups:
    ud += shorts([len(group)])
    for page in group:
        ud += shorts([len(page)])
        for item in page:
            ud += shorts([len(item) * 3] + [v for entry in item for v in entry])
ud = shorts([len(FRAMES)]) + b"".join(shorts([len(f)] + f) for f in FRAMES) + shorts([len(groups)]) + ud

ur = shorts([len(IMAGES), len(IMAGES)])
for ident, data in enumerate(IMAGES):
    ur += shorts([ident]) + struct.pack(">i", len(data)) + data

SETS = {"hero": (60, 120, 230), "pet": (240, 150, 40), "monster": (200, 50, 50), "monster2": (150, 60, 180),
        "place": (200, 180, 120), "cursor": (255, 255, 255), "icon": (60, 200, 200), "effect": (255, 255, 150)}

samples = b"\x80" * 4000
wav = (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
       + b"data" + struct.pack("<I", len(samples)) + samples)

files = {"ud.bin": ud, "ur.bin": ur, "music.wav": wav}
files.update({name + ".png": png(64, 64, rgb) for name, rgb in SETS.items()})
for name, data in files.items():
    with open(os.path.join(OUT, name), "wb") as out:
        out.write(data)
