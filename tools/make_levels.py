#!/usr/bin/env python3
"""Writes the level pack src/main/resources/res/131072 (read by Level.loadLevel).

Pack: u8 0, then per index i an s32 rel[i]; index i starts at byte 5 + 4*i + rel[i] (indices may share a blob).
Level: u8 cols, u8 rows, s8 tiles[cols*rows], s16 commandCount, commands (opcode byte, then its fields).
Index 44 is the world map, 45-47 the strategy maps, index n (1-38) the level of map node n.
"""
import os
import struct

# tiles (GameState constants): 0 air, 1 air (background), 2 bomb, 3 toggle block, 4/5 nest, 6 ice block,
# 7 cracked ice, 8 slippery ice, 12 ground, 13 border rock, 14 slope /, 15 slope \, 16/17 ceiling slopes
TILES = {'.': 0, 'B': 2, 'T': 3, 'N': 4, 'n': 5, 'I': 6, 'S': 8, '#': 12, 'X': 13, '/': 14, '\\': 15}
BEARS = 'abcdef'        # target kinds 0-5 (command 8), standing in an air cell
BUMPER = 'o'            # command 7
LEDGE = 4               # columns of the start ledge
# 24 levelParams: [0] slide speed, [1] horizontal decay, [2] extra fall, [4] gravity, [6] bounce % off bears
# and bumpers, [7]/[8] default tangential/normal bounce (/256), [9]/[10] slide (bounceTable), [23] max fall speed
PARAMS = [3500, 1000, 3, 0, 6, 0, 100, 220, 190, 250, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12000]


def u8(*v):
    return bytes(v)


def s16(v):
    return struct.pack('>h', v)


def header(col, row, flags, mode, one_star, params):
    out = u8(0, col, row, flags, mode) + s16(one_star) + s16(len(params)) + u8(0)
    for p in params:
        out += s16(p)
    return out


def blob(grid, commands):
    rows = len(grid)
    cols = len(grid[0])
    tiles = bytearray()
    for line in grid:
        assert len(line) == cols
        tiles += bytes(line)
    return u8(cols, rows) + bytes(tiles) + s16(len(commands)) + b''.join(commands)


def parse(art):
    """Returns the tile grid and the targets/bumpers drawn into the art."""
    grid, things = [], []
    for row, line in enumerate(art):
        out = []
        for col, ch in enumerate(line):
            if ch in BEARS or ch == BUMPER:
                things.append((ch, col, row))
                ch = '.'
            out.append(TILES[ch])
        grid.append(out)
    return grid, things


def add_ledge(grid, row):
    """The ice ledge the penguin starts on (its centre runs along the ledge's top: no launch before its end)."""
    for col in range(LEDGE):
        grid[row][col] = TILES['#']


def launch_level(art, spawn, view, penguins, one_star, extra=()):
    """A 1002 level: the penguin slides right along row spawn[1] and drops on fire (mode 0)."""
    grid, things = parse(art)
    add_ledge(grid, spawn[1])
    cmds = [header(spawn[0], spawn[1], 0, 0, one_star, PARAMS)]
    for ch, col, row in things:
        if ch == BUMPER:
            cmds.append(u8(7, col, row, 0, 0))
        else:
            cmds.append(u8(8, BEARS.index(ch), col, row))
    cmds.append(u8(10, view[0], view[1]))
    cmds.extend(extra)
    cmds.append(u8(17, penguins))
    return blob(grid, cmds)


# ---------------------------------------------------------------- 1002 levels (24 x 21)
PLAIN = launch_level([
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "......o.................",
    "........................",
    "..............a.........",
    "............IIII........",
    "........................",
    "........................",
    ".....b..................",
    "....###.................",
    "...................c....",
    "..................###...",
    "........................",
    ".........a.....d.....a..",
    "########################",
    "########################",
], (1, 2), (16, 12), 5, 3)

SLOPES = launch_level([
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "\\....................../",
    "#\\..................../#",
    "##\\................../##",
    "###\\................/###",
    "####\\............../####",
    "#####\\............/#####",
    "######\\........../######",
    "#######\\......../#######",
    "########\\....../########",
    "#########\\..../#########",
    "##########abcd##########",
    "########################",
    "########################",
], (1, 2), (12, 12), 5, 3)

SWITCH = launch_level([
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    "........................",
    ".....a..................",
    "....###.................",
    "........................",
    "..............TTTTTT....",
    "..............#....#....",
    "..............#....#....",
    "..............#....#....",
    "..........f...#.a.b#.c..",
    "########################",
    "########################",
], (1, 2), (16, 14), 5, 3, [u8(11, 8, 9, 14, 14, 6, 1)])


def boss_level(kind):
    """A 1002 level with the moving target (command 12): 3 hits, then the cage hanging at (21, 6) opens."""
    grid, things = parse([
        "..............................",
        "..............................",
        "..............................",
        "....................XXXX......",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "..............................",
        "......a.......................",
        ".....###......................",
        "..............................",
        "..............................",
        "..............................",
        "........................b.....",
        ".......................###....",
        "..............................",
        "..............................",
        "##############################",
        "##############################",
    ])
    add_ledge(grid, 2)
    cmds = [header(1, 2, 0, 0, 3, PARAMS)]
    for ch, col, row in things:
        cmds.append(u8(8, BEARS.index(ch), col, row))
    # kind, start col/row, 6 path points (0,0 = none), anchor col/row, depth (rope up to the block at row 3)
    cmds.append(u8(12, kind, 10, 18, 17, 18, 26, 18, 0, 0, 0, 0, 0, 0, 0, 0, 21, 6, 3))
    cmds.append(u8(10, 20, 12))
    cmds.append(u8(17, 6))
    return blob(grid, cmds)


# ---------------------------------------------------------------- 1001 challenge level (24 x 21, mode 3)
def challenge_level():
    """The penguin walks right along the floor (row 18) from (2, 18) to the goal at column 20, through 5 nests;
    a jump (or the mover) crosses the gap at columns 9-10, falling in fails."""
    grid, _ = parse(["XXXXXXXXXXXXXXXXXXXXXXXX"] + ["X......................X"] * 17 + [
        "X....N..N..N..n..N.....X",
        "#########..#############",
        "#########..#############",
    ])
    cmds = [
        header(2, 18, 0, 3, 3, PARAMS),
        # mover (a platform above the floor): base col/row, s16 range px, u8 mode (0 = horizontal), s16 speed px/s,
        # s16 wait ms at each end, u8 offX px, u8 offY px, s16 phase ms (2000: at its left end while a walker from the
        # start jumps the gap)
        u8(13, 7, 17) + s16(80) + u8(0) + s16(40) + s16(500) + u8(0, 0) + s16(2000),
        # goal: col, row, s16 width, s16 height (px, standing on the floor line of that row), s16 kind
        u8(14, 20, 18) + s16(40) + s16(32) + s16(0),
        # fan on the floor: col, row, u8 offsetX px, u8 range (quarter tiles)
        u8(15, 3, 18, 10, 4),
        # camera bounds: col, row, cols, rows (the whole level)
        u8(16, 0, 0, 24, 21),
        u8(17, 3),
    ]
    return blob(grid, cmds)


# ---------------------------------------------------------------- world map (index 44, iso mode 2)
# node: (index, gx, gy, kind, region); gx -> col 1 + 2*gx, gy -> row 12 + 16*gy (even rows: no half-tile shift).
# One row per region, so the pan from a region's boss back to the way in crosses the whole map.
SPECIALS = (3, 8, 11, 16, 19, 23, 29, 32, 35)
BOSSES = (13, 25, 36, 38)
JUNCTIONS = (4, 37)
SPOTS = [(39, 0, 0)] + [(n, n, 0) for n in range(1, 14)] + [(n, 27 - n, 1) for n in range(14, 26)] + \
        [(n, n - 24, 2) for n in range(26, 37)] + [(37, 12, 3), (38, 11, 3)]
NODES = [(n, gx, gy, 2 if n in SPECIALS or n == 39 else 3 if n in BOSSES else 0 if n in JUNCTIONS else 1,
          0 if n == 39 or n <= 13 else 1 if n <= 25 else 2 if n <= 36 else 3) for n, gx, gy in SPOTS]
# the route, in order: consecutive nodes are neighbours
ROUTE = [39] + list(range(1, 39))
DECORATIONS = [(4, 20, 0), (12, 20, 1), (20, 20, 2), (26, 20, 3), (8, 36, 0), (16, 36, 1), (24, 36, 2),
               (6, 52, 3), (14, 52, 0), (20, 66, 1)]
MAP_COLS, MAP_ROWS = 29, 76


def world_map():
    pos = dict((n, (1 + 2 * gx, 12 + 16 * gy)) for n, gx, gy, kind, region in NODES)
    links = dict((n, [0, 0, 0, 0]) for n in pos)
    for a, b in zip(ROUTE, ROUTE[1:]):
        (ac, ar), (bc, br) = pos[a], pos[b]
        if ar == br:
            d = 1 if bc > ac else 3
        else:
            assert ac == bc
            d = 2 if br > ar else 0
        links[a][d] = b
        links[b][(d + 2) % 4] = a
    grid = [[22 if c in (0, MAP_COLS - 1) or r < 2 or r >= MAP_ROWS - 3 else 0 for c in range(MAP_COLS)]
            for r in range(MAP_ROWS)]
    cmds = [header(0, 0, 0, 2, 0, [])]
    for n, gx, gy, kind, region in NODES:
        col, row = pos[n]
        lvl1001 = n if kind == 2 and n != 39 else 0
        cmds.append(u8(18, n, col, row, kind, region, lvl1001, 0, *links[n]))
    for col, row, kind in DECORATIONS:
        cmds.append(u8(19, col, row, kind))
    return blob(grid, cmds)


# ---------------------------------------------------------------- strategy maps (45-47, 40 x 40, mode 4)
ISLANDS = [
    ["..XXXX....",
     ".XXXXXX...",
     "XXXX.XXXX.",
     "XXX...XXX.",
     ".XXX.XXXXX",
     "..XXXXXXX.",
     "...XXXXX..",
     "....XX...."],
    ["XXXXX.XXXX",
     "XXXXX.XXXX",
     "XX.XXXXX.X",
     "XX.XXXXX.X",
     "XXXXX.XXXX",
     "...XX.XX..",
     "..XXXXXX.."],
    ["...XXXX...",
     "..XXXXXX..",
     ".XXX..XXX.",
     "XXX....XXX",
     "XXX....XXX",
     ".XXX..XXX.",
     "..XXXXXX..",
     "...XXXX..."],
]


def strategy_map(island, at=(3, 3)):
    grid = [[1] * 40 for _ in range(40)]
    for r, line in enumerate(island):
        for c, ch in enumerate(line):
            if ch == 'X':
                grid[at[1] + r][at[0] + c] = 0
    return blob(grid, [header(0, 0, 0, 4, 0, [])])


def main():
    plain = [PLAIN, SLOPES, SWITCH]
    kinds = dict((n, (kind, region)) for n, gx, gy, kind, region in NODES)
    challenge = challenge_level()
    bosses = [boss_level(k) for k in range(3)]
    entries = []
    for i in range(48):
        if i == 44:
            entries.append(world_map())
        elif i >= 45:
            entries.append(strategy_map(ISLANDS[i - 45]))
        elif i in kinds and kinds[i][0] == 2 and i != 39:
            entries.append(challenge)
        elif i in kinds and kinds[i][0] == 3:
            entries.append(bosses[min(kinds[i][1], 2)])
        else:
            entries.append(plain[(i + 2) % 3])
    # shared blobs are written once
    blobs, offsets = [], []
    data_start = 1 + 4 * len(entries)
    pos = data_start
    for e in entries:
        for b, at in blobs:
            if b is e:
                offsets.append(at)
                break
        else:
            blobs.append((e, pos))
            offsets.append(pos)
            pos += len(e)
    out = bytearray(u8(0))
    for i, at in enumerate(offsets):
        out += struct.pack('>i', at - (5 + 4 * i))
    for b, at in blobs:
        out += b
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res', '131072')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
