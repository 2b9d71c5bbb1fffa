#!/usr/bin/env python3
"""Writes the placeholder art of DCTuxedo into src/main/resources/res/<id>: plain one-colour pictures and
the animations (Sprite data) that draw them, one colour per kind of thing so a screenshot shows what is where.

Animation resource: s16 n, then n s16 (big-endian):
  frameCount, frameDuration (ms), frame...; frame = rectCount, {id,x,y,w,h} (rect 0 = bounds),
  partCount, {image,srcX,srcY,x,y,w,h}, pointCount, {id,x,y,r}; all relative to the anchor given to Sprite.draw.
Part image i is the picture resource IMAGES + i (Sprite.IMAGES); every part shows the top-left of a plain picture.
Animation n (1..141) is the resource ANIMS + n; 393315 lists those ids (141 s32).
Run from anywhere: python3 tools/make_art.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
ANIMS = 0x40000          # pack 4 is free: animation n = ANIMS + n
IMAGES = 0x70000         # pack 7 is free: part picture i = IMAGES + i (Sprite.IMAGES, at most 64)
# Tile ids drawn see-through (the level's background colour shows): GameState's air tiles
# (emptyTile = openTileA = 0, openTileB = 1). Keep in step with GameState's constants.
AIR_TILES = (0, 1)


def png(w, h, row):
    """row(y) -> bytes of w RGBA pixels."""
    raw = b''.join(b'\0' + row(y) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgba(c, a=255):
    return bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, a))


def plain(w, h, c):
    line = rgba(c) * w
    return png(w, h, lambda y: line)


def sheet(cw, ch, cols, rows, colour):
    """Tile sheet: cell i (row-major) is one colour, colour(i) (None = see-through)."""
    lines = []
    for r in range(rows):
        cells = [colour(r * cols + c) for c in range(cols)]
        lines.append(b''.join((rgba(0, 0) if c is None else rgba(c)) * cw for c in cells))
    return png(cw * cols, ch * rows, lambda y: lines[y // ch])


def write(rid, data):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- colours of the part pictures
PALETTE = [
    ('misc', 0xB0B0B0), ('penguin', 0x202838), ('belly', 0xF8F8F0), ('fx', 0xFFF080), ('flash', 0xFFFFFF),
    ('splash', 0x80C0FF), ('debris', 0x906030), ('switch_off', 0x808000), ('switch_on', 0xFFFF00),
    ('bumper', 0xFF60C0), ('anchor', 0x704020), ('anchor2', 0xB07040), ('star', 0xFFD700),
    ('star_empty', 0x807050), ('sparkle', 0xFFFFA0), ('digit', 0x102060), ('digit2', 0x603010),
    ('hudbg', 0xE0E8F0), ('aim', 0xFF2020), ('backdrop', 0xF8C060), ('flag', 0x20A020),
    ('node_locked', 0x909090), ('node_open', 0xFF8000), ('node_open_hi', 0xFFC040), ('node_done', 0x30B030),
    ('node_special', 0xC040C0), ('node_special_hi', 0xE080E0), ('boss', 0xC00000), ('boss_hi', 0xFF4040),
    ('boss_done', 0x600000), ('home', 0x8B4513), ('special_mark', 0xFF00FF), ('junction', 0x707070),
    ('path', 0xE0C080), ('path_locked', 0x8080A0), ('tree', 0x106010), ('rock', 0x606060),
    ('igloo', 0x8080F0), ('sign', 0xA06020), ('select', 0x101820), ('arrow', 0x00A040),
    ('side_a', 0x2050FF), ('side_b', 0xE02020), ('battle', 0xFF8000), ('battle_fx', 0xFFFF80),
    ('intro', 0x3060A0), ('intro_fg', 0xFFA040), ('hint', 0x406080), ('credits', 0x204070),
    ('border', 0x2050A0), ('mark', 0x2080E0), ('mark_sel', 0xFF9030), ('icon', 0x8040C0), ('cursor', 0x00E0E0),
    ('target1', 0xE04040), ('target2', 0x40C040), ('target3', 0x4040E0), ('target4', 0xE0E040),
    ('target5', 0xE040E0), ('target6', 0x40E0E0), ('goal', 0xFF6000), ('mover', 0x5A3A1A), ('fan', 0x30A0A0),
]
assert len(PALETTE) <= 64
COLOUR = dict((name, i) for i, (name, _) in enumerate(PALETTE))
need = [(1, 1)] * len(PALETTE)   # picture sizes: the biggest part that shows each one


def part(col, x, y, w, h):
    i = COLOUR[col]
    need[i] = (max(need[i][0], w), max(need[i][1], h))
    return (i, 0, 0, x, y, w, h)


def frame(rect, parts, point=None):
    x, y, w, h = rect
    assert w > 0 and h > 0
    if point is None:
        point = (x + w // 2, y + h // 2, min(w, h) // 2)
    out = [1, 0, x, y, w, h, len(parts)]
    for p in parts:
        out += p
    return out + [1, 0] + list(point)


def anim(frames, ms=150):
    d = [len(frames), ms]
    for f in frames:
        d += f
    return d


def box(col, rect, n=1, ms=150):
    """n frames, each the rect filled with one colour."""
    return anim([frame(rect, [part(col, *rect)])] * n, ms)


def centred(col, w, h, n=1, ms=150):
    return box(col, (-(w // 2), -(h // 2), w, h), n, ms)


def blink(c1, c2, rect, ms=300):
    return anim([frame(rect, [part(c1, *rect)]), frame(rect, [part(c2, *rect)])], ms)


def outline(col, x, y, w, h, t=2):
    return [part(col, x, y, w, t), part(col, x, y + h - t, w, t), part(col, x, y, t, h), part(col, x + w - t, y, t, h)]


SEGMENTS = {0: 'abcdef', 1: 'bc', 2: 'abged', 3: 'abgcd', 4: 'fgbc', 5: 'afgcd', 6: 'afgedc', 7: 'abc',
            8: 'abcdefg', 9: 'abcdfg', '-': 'g'}


def glyph(col, ch, x0, y0, w=6, h=10, t=2):
    """Seven-segment digit (or '+', '-', '/') made of parts, top-left at x0, y0."""
    if ch == '+':
        return [part(col, x0, y0 + h // 2 - 1, w, 2), part(col, x0 + w // 2 - 1, y0 + 2, 2, h - 4)]
    if ch == '/':
        s = h // 3
        return [part(col, x0 + w - 2, y0, 2, s), part(col, x0 + w // 2 - 1, y0 + s, 2, h - 2 * s),
                part(col, x0, y0 + h - s, 2, s)]
    h2 = h // 2
    seg = {'a': (0, 0, w, t), 'd': (0, h - t, w, t), 'g': (0, h2 - t // 2, w, t), 'f': (0, 0, t, h2),
           'b': (w - t, 0, t, h2), 'e': (0, h2, t, h - h2), 'c': (w - t, h2, t, h - h2)}
    return [part(col, x0 + sx, y0 + sy, sw, sh) for (sx, sy, sw, sh) in (seg[s] for s in SEGMENTS[ch])]


def digits(col, rect, gx, gy, chars):
    return anim([frame(rect, glyph(col, c, gx, gy)) for c in chars])


def penguin(rect, n=1, ms=200):
    """Dark body with a white belly; the belly shifts a pixel on odd frames so the animation shows."""
    x, y, w, h = rect
    return anim([frame(rect, [part('penguin', x + 1, y, w - 2, h),
                              part('belly', x + w // 4 + (i & 1), y + h // 3, w // 2, h - h // 3 - 1)])
                 for i in range(n)], ms)


def scene(col, w, h, n, ms):
    """Big picture with a small block moving across it frame by frame."""
    rect = (-(w // 2), -(h // 2), w, h)
    return anim([frame(rect, [part(col, *rect), part('intro_fg', rect[0] + 4 + i * (w - 28) // max(n - 1, 1),
                                                      -10, 20, 20)]) for i in range(n)], ms)


# ---------------------------------------------------------------- animations 1..141 (spriteData[n])
A = {}
TILE = (2, 0, 16, 16)           # things standing in a 20x16 level cell, drawn at the cell's top-left
NODE = (1, -4, 20, 10)          # world-map node markers, drawn at the node; the penguin stands at node + (11, 5)
MAPMAN = (-8, -16, 16, 16)      # penguin anchored at its feet (world map, GameState)
for n in range(1, 142):
    A[n] = centred('misc', 16, 16, 4)     # not drawn by the code (or only by GameState): plain grey
A[2] = anim([frame((0, 0, 20, 16), [part('switch_off', 2, 2, 16, 12)]),
             frame((0, 0, 20, 16), [part('switch_on', 2, 2, 16, 12)])])       # switch entity: frame 1 = used
for n in (3, 6, 9):                                                            # moving goal, hop
    A[n] = box('goal', TILE, 2)
for n in (4, 7, 10):                                                           # moving goal, standing
    A[n] = box('goal', (4, 2, 12, 14), 2)
for n in (5, 8, 11):                                                           # goal reached burst
    A[n] = centred('goal', 10, 10, 4)
A[12] = blink('boss', 'boss_hi', (6, -22, 10, 12))                             # region boss not beaten
for n, c in ((64, 'target1'), (65, 'target2'), (14, 'target3'), (66, 'target4'), (15, 'target5'), (13, 'target6')):
    A[n] = anim([frame(TILE, [part(c, *TILE)]), frame(TILE, [part(c, 3, 1, 14, 15)])], 300)  # targets, kinds 0-5
for n in (16, 17, 21, 22, 24, 25, 28, 29, 30, 31, 48):                        # particles
    A[n] = centred('debris' if n in (16, 17, 48) else 'fx', 6, 6, 4)
A[18] = anim([frame((0, 0, 40, 40), [part('backdrop', 17, 17, 6, 6)])])        # tiled backdrop (region 2)
A[19] = anim([frame((-8, -8, 16, 16), [part('star_empty', -8, -8, 16, 16)]),
              frame((-8, -8, 16, 16), [part('star', -8, -8, 16, 16)])])         # result star: empty / won
A[26] = box('flag', (-14, -8, 14, 16))                                         # 1002 top-bar icon (right edge)
A[27] = anim([frame((-10, -10, 20, 20), outline('cursor', -10, -10, 20, 20))])  # world-map cursor
A[32] = anim([frame((-2 - k, -2 - k, 4 + 2 * k, 4 + 2 * k), [part('sparkle', -2 - k, -2 - k, 4 + 2 * k, 4 + 2 * k)])
              for k in range(7)])                                              # star sparkle, frames 0-6
A[33] = digits('digit2', (0, -6, 8, 12), 0, -5, range(10))                     # top-bar total, frames 0-9
A[34] = digits('digit', (0, 0, 7, 10), 0, 0, list(range(10)) + ['+'])          # score font: glyph = its parts
aim = []
for i in range(32):                                                            # aim: frame i points i*11.25 deg
    a = math.radians(i * 11.25)                                                # clockwise from left
    dx, dy = -math.cos(a), -math.sin(a)
    aim.append(frame((-24, -24, 48, 48), [part('aim', int(round(dx * r)) - 2, int(round(dy * r)) - 2, 4, 4)
                                         for r in (10, 16, 22)], (0, 0, 24)))
A[35] = anim(aim)
A[36] = centred('aim', 6, 6)                                                   # aim centre
A[38] = box('anchor', TILE)                                                    # tether anchor
A[139] = box('anchor2', TILE)                                                  # tether anchor, let go
for n in (39, 40, 41, 42, 43, 44, 45, 46, 47, 77):                              # the 1002 penguin (centred)
    A[n] = penguin((-8, -8, 16, 16), 1 if n in (40, 45, 46, 47, 77) else 2)
for n in (50, 51, 52, 53, 54, 55, 72, 73):                                      # map / 1001 penguin
    A[n] = penguin(MAPMAN, 2 if n in (72, 73) else 3)
A[49] = centred('splash', 6, 6, 2)
A[56] = box('mover', (0, 0, 40, 8))                                            # 1001 moving platform
A[57] = box('fan', (-10, -8, 20, 8), 2)                                        # 1001 fan (wind goes up)
A[58] = box('goal', (-10, -16, 20, 16), 2)                                     # 1001 goal (bottom centre)
A[60] = box('bumper', TILE, 2)                                                 # bumper entity
A[63] = centred('flash', 12, 12, 3)
A[67] = centred('debris', 8, 8, 2)
A[68] = centred('star', 8, 8, 4)
A[78] = digits('digit', (0, -6, 8, 12), 0, -5, list(range(10)) + ['-', '/'])    # top-bar count, 11 = slash
A[79] = box('hudbg', (0, 0, 28, 20))                                           # shots counter background
A[80] = digits('digit', (0, 0, 8, 12), 1, 1, range(10))                        # shots counter digits
A[81] = box('junction', (5, -3, 12, 6))                                        # map: path junction
A[82] = box('node_locked', NODE)
A[83] = box('node_locked', NODE)                                               # level node, not reached
A[84] = blink('node_open', 'node_open_hi', NODE)                               # level node, open
A[85] = box('node_done', NODE)                                                 # level node, done
A[86] = blink('node_special', 'node_special_hi', NODE)                         # special level / boss node
A[87] = box('boss_done', (6, -22, 10, 12), 2)                                  # boss beaten
A[88] = box('home', (-2, -14, 26, 18), 2)                                      # home (node 39)
A[89] = anim([frame((1, -14, 20, 6), [part('star', 1 + 7 * i, -14, 5, 5) for i in range(k)] or
                    [part('star_empty', 8, -12, 5, 2)]) for k in range(4)])    # stars over a node, frames 1-3
A[90] = box('special_mark', (6, -12, 10, 8))                                   # special level done
for n, c in ((91, 'tree'), (92, 'rock'), (93, 'igloo'), (94, 'sign')):          # map decorations 0-3
    A[n] = box(c, MAPMAN, 2 if n == 94 else 1)
# strategy: Level draws these at the floe's top-left corner (40 x 40 floes), so they are centred on (20, 20)
A[96] = anim([frame((4, 4, 32, 32), outline('select', 4, 4, 32, 32)),
              frame((2, 2, 36, 36), outline('select', 2, 2, 36, 36))])        # strategy selection, 2 frames
for n, r in ((97, (16, -6, 8, 10)), (98, (36, 16, 10, 8)), (99, (16, 36, 8, 10)), (100, (-6, 16, 10, 8))):
    A[n] = box('arrow', r, 2)                                                  # strategy arrows up/right/down/left
for n, d, c in ((101, 'u', 'side_b'), (102, 'l', 'side_b'), (103, 'r', 'side_b'), (104, 'd', 'side_b'),
                (105, 'u', 'side_a'), (106, 'l', 'side_a'), (107, 'r', 'side_a'), (108, 'd', 'side_a')):
    fs = []
    for k in range(4):                                                         # move arrow growing to 36 px
        L = 9 * (k + 1)
        r = {'u': (17, 20 - L, 6, L), 'd': (17, 20, 6, L), 'l': (20 - L, 17, L, 6), 'r': (20, 17, L, 6)}[d]
        fs.append(frame(r, [part(c, *r)]))
    A[n] = anim(fs)
for n, c in ((109, 'side_a'), (111, 'side_b')):                                 # units, frame k = k+1 dots
    A[n] = anim([frame((8, 12, 24, 16), [part(c, 8 + 8 * (i % 3), 12 + 8 * (i // 3), 6, 6) for i in range(k + 1)])
                 for k in range(6)])
A[110] = box('side_a', (14, 14, 12, 12), 3)                                    # unit added
A[112] = box('side_b', (14, 14, 12, 12), 3)
A[133] = blink('battle_fx', 'battle', (-20, -20, 40, 40), 150)                  # battle
A[134] = centred('battle', 20, 20)
A[135] = centred('side_b', 16, 16, 2)
A[136] = centred('side_a', 12, 12, 2)
A[137] = centred('side_b', 16, 16, 2)
A[138] = centred('side_a', 12, 12, 2)
for n in range(116, 125):                                                      # intro scenes, ~3.6 s each
    A[n] = scene('intro', 160, 100, 4, 900)
for n in range(125, 129):                                                      # loading pictures
    A[n] = scene('hint', 120, 80, 1, 500)
A[129] = box('path', (0, -2, 8, 4))                                            # map path, horizontal, open
A[130] = box('path_locked', (0, -2, 8, 4))
A[131] = box('path', (9, 0, 4, 8))                                             # map path, vertical, open
A[132] = box('path_locked', (9, 0, 4, 8))
A[140] = scene('credits', 160, 120, 2, 600)                                    # credits / ending backdrop
A[141] = box('star', (-16, -8, 16, 16))                                        # star icon, map top bar (right edge)

# ---------------------------------------------------------------- animations loaded by id
L = {}
BORDER = 4   # dialog border: edges 4 thick, tiles 8 long (frame 0 w = tileStep, frame 1 w = inset, frame 2 h)
L[131146] = anim([frame(r, [part('border', *r)]) for r in (
    (0, 0, 8, BORDER), (-BORDER, 0, BORDER, BORDER), (-BORDER, 0, BORDER, 8), (-BORDER, -BORDER, BORDER, BORDER),
    (0, -BORDER, 8, BORDER), (0, -BORDER, BORDER, BORDER), (0, 0, BORDER, 8), (0, 0, BORDER, BORDER))])
L[196659] = centred('mark', 8, 8)          # Form2 row marks (bindSprites): normal, then selected
L[131167] = centred('mark', 8, 8)
L[196697] = centred('mark_sel', 8, 8)
L[196719] = centred('mark_sel', 8, 8)
for rid in (131084, 196661, 131074, 196679, 196677, 131142, 131165, 196672, 131183, 131106, 131225, 131188,
            131204, 131237, 196671, 131140, 196663, 131239, 196706, 196708, 393312,                 # menu icons
            393249, 393251, 393253, 393255, 393257, 393259, 393261, 393263, 393265):                # unlock icons
    L[rid] = centred('icon', 16, 16)

# ---------------------------------------------------------------- pictures loaded by id
P = {
    65536: plain(120, 60, 0x2060C0),    # splash 1 (0-3 s)
    65537: plain(120, 60, 0xC06020),    # splash 2 (3-6 s)
    65538: plain(160, 48, 0x40A0E0),    # title picture: main-menu header, intro loading screen
    65539: plain(12, 12, 0xFF4000),     # soft-key icon (key 9)
    65540: plain(64, 32, 0x204080),     # logo
    65541: plain(8, 8, 0x000000),       # font pictures (their metrics 65553/65554 are empty: system font)
    65542: plain(8, 8, 0x000000),
    65543: plain(8, 12, 0xFFE000),      # link menu arrows
    65544: plain(8, 12, 0xFFE000),
    65545: plain(96, 64, 0xA02080),     # link pictures
    65546: plain(96, 64, 0x20A080),
    65547: plain(96, 64, 0x808020),
    196610: plain(120, 40, 0x6040A0),   # about-page banner
    131235: plain(80, 60, 0x40C080),    # "enable sound?" picture
}
ICE = (0xE8F4FF, 0xD0E4F8, 0xF8FCFF, 0xC0D8F0)
P[0x30017] = sheet(28, 15, 8, 16, lambda i: ICE[i % 4])                           # world map, 28x15 cells
EDGE, FLOE, SEA = rgba(0xA8C8E8), rgba(0xF4F8FF), rgba(0x2868C8)  # strategy sheet 8x8 cells of 40: 0 floe (edged), else water
P[0x5005D] = png(320, 320, lambda y: (EDGE * 40 if y in (0, 39) else EDGE + FLOE * 38 + EDGE) + SEA * 280 if y < 40
                 else SEA * 320)
REGION = {0x300BA: 0xE0F0FF, 0x300BF: 0xA07840, 0x300B8: 0x604030}               # level tiles 12.. by region
for rid, c in REGION.items():
    P[rid] = sheet(20, 16, 8, 16, lambda i, c=c: None if i + 12 in AIR_TILES else c + (i % 3) * 0x080808)
SPECIAL = (0, 0, 0xFF2000, 0xFFE000, 0x8B5A2B, 0xA0703A,   # air, air, bomb, toggle, nest A, nest B,
           0x80E0FF, 0xB8F0FF, 0x40A040, 0x909090, 0x707070, 0x505050)   # ice block, cracked block, 8-11
P[0x60033] = sheet(20, 16, 8, 2, lambda i: None if i in AIR_TILES or i > 11 else SPECIAL[i])  # tiles 0-11

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)

    def shorts(d):
        assert all(-32768 <= v < 32768 for v in d)
        return struct.pack('>h%dh' % len(d), len(d), *d)
    for n, d in A.items():
        write(ANIMS + n, shorts(d))
    for rid, d in L.items():
        write(rid, shorts(d))
    write(393315, struct.pack('>141i', *[ANIMS + n for n in range(1, 142)]))
    for rid, d in P.items():
        write(rid, d)
    for i, (name, c) in enumerate(PALETTE):
        write(IMAGES + i, plain(need[i][0], need[i][1], c))
    write(65553, b'')   # font metrics: empty, so BitmapFont draws with the system font
    write(65554, b'')
