#!/usr/bin/env python3
"""Writes the placeholder binary resources under src/main/resources, as the game's loaders read them:
flat-colour PNGs, .sprite files (Sprite.load, flags 0x01), tilesets (.png + .p), map files
(TileMap2.loadMap) and short MIDI tunes. The tables under /data are plain text kept by hand.
Run: python3 tools/genres.py   (standard library only; output is deterministic)"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- content (must match the scripts and /data tables) ----
PARTY = [200, 300]                            # party member ids: /emjl/role<id>, /ui/name<id>...
ENEMIES = ['foe1', 'foe2']                    # /emjl/<name> battle sprites (npc table col 12/13)
NPCS = ['/pnpc/npc1']                         # map NPC sprites (sprite and png share the name)
DECOR = []                                    # /mapspx/<name> decoration triggers
SKILLFX = ['hit', 'heal']                     # /skillSpx/<key> (.sprite and .png) from jineng col 11
BGS = ['bg1']                                 # /ui/<bg>.png battle backgrounds (a_toFight)
IMAGES = []                                   # other script-given images (c_toLogo, c_drawStart)
MUSIC = ['fengmian', 'zhandou', 'map']
FOES = [(2, 0, 360, 360, '/npc/foe', 0), (2, 0, 408, 328, '/npc/foe', 0)]
# map file: (rows, cols, tileset, blocks (col0, row0, col1, row1, tile), objects, triggers)
MAPS = {'/map/m1.map': (30, 30, 't1', [(1, 15, 28, 15, 2), (16, 6, 18, 8, 1), (3, 20, 6, 23, 3)], [], FOES),
        '/map/m2.map': (16, 16, 't1', [(1, 7, 14, 7, 2), (9, 9, 11, 10, 1), (2, 11, 4, 13, 3)], [], [])}
TILESETS = ['t1']
COVER_ENTRIES = 7                             # cover menu entries (2 sequences each)
MAP_NODES = 11                                # big-map nodes (/ui/mn sequences)
ICONS = 16                                    # /ui/icon sequences (Item.iconId)


def put(path, data):
    p = OUT + path
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


def rgba(c):
    return bytes(c) if len(c) == 4 else bytes(c) + b'\xff'


def png(path, w, h, col, rects=()):
    """A w x h RGBA PNG filled with col, then each (x, y, w, h, colour) rectangle."""
    rows = [bytearray(rgba(col) * w) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        for j in range(y, y + rh):
            rows[j][x * 4:(x + rw) * 4] = rgba(c) * rw
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    put(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sprite(path, rects, parts, seqs):
    """rects: [(x, y, w, h)] in the PNG; parts: [([(rect, dx, dy)], [boxes])]; seqs: [[part, ...]]."""
    b = struct.pack('>IBBi', 0x53505258, 0x22, 1, len(rects)) + b''.join(struct.pack('>4h', *r) for r in rects)
    b += struct.pack('>i', len(parts))
    for rs, boxes in parts:
        ys = [v for i, dx, dy in rs for v in (dy, dy + rects[i][3])] or [0]
        xs = [v for i, dx, dy in rs for v in (dx, dx + rects[i][2])] or [0]
        b += struct.pack('>3i4h', len(rs), len(boxes), 0, min(ys), max(ys), min(xs), max(xs))
        b += b''.join(struct.pack('>4h', i, dx, dy, 0) for i, dx, dy in rs)
        b += b''.join(struct.pack('>4h', *bx) for bx in boxes)
    b += struct.pack('>i', len(seqs))
    for s in seqs:
        b += struct.pack('>iBi', len(s), 0, 0) + b''.join(struct.pack('>h', p) for p in s)
    put(path + '.sprite', b)


PAL = [(200, 70, 60), (70, 150, 210), (90, 180, 90), (220, 190, 70), (170, 100, 200), (230, 130, 50),
       (80, 200, 190), (210, 210, 210)]


def spr(path, nseq, w, h, anc='b', frames=1, cells=1, per=1, box=None, img=None, x0=0, y0=0, col=None):
    """nseq sequences over `cells` w x h blocks laid left to right from (x0, y0); sequence s shows
    block (s // per) % cells. frames: an int or one count per sequence; odd frames bob 1 px up.
    anc: 'b' feet (bottom centre), 'c' centre, 't' top left, or an (dx, dy) offset. box: one
    collision box (x, y, w, h) relative to the feet. Writes path.png unless img names a shared sheet."""
    dx, dy = {'b': (-(w // 2), -h), 'c': (-(w // 2), -(h // 2)), 't': (0, 0)}.get(anc, anc)
    fr = frames if isinstance(frames, list) else [frames] * nseq
    rects = [(x0 + k * w, y0, w, h) for k in range(cells)]
    parts = [([(k, dx, dy - f)], [box] if box else []) for k in range(cells) for f in (0, 1)]
    seqs = [[((s // per) % cells) * 2 + f % 2 for f in range(fr[s])] for s in range(nseq)]
    sprite(path, rects, parts, seqs)
    if img is None:
        png(path + '.png', w * cells, h, (0, 0, 0, 0),
            [(k * w, 0, w, h, col or PAL[k % len(PAL)]) for k in range(cells)])


def walker(path, w=16, h=24, col=None):
    """8 sequences: stand 0-3, walk 4-7 (2 frames), feet box as wide as the sprite."""
    spr(path, 8, w, h, frames=[1] * 4 + [2] * 4, box=(-(w // 2), -6, w, 6), col=col)


def battler(path, col, frames=4):
    """8 sequences (BattleRole states pick sequences 0-7). A party member's strike (1, counter 6,
    defending 7) lands on its frame 4 (approachAction), the defending one shakes at frame 10; an
    enemy's strike lands on its 4th approach step, so its sequence 1 must not reach frame 4."""
    spr(path, 8, 28, 40, frames=frames, col=col)


def midi(path, notes):
    ev = b'\x00\xc0\x00'
    for n in notes:
        ev += bytes([0, 0x90, n, 90, 0x60, 0x80, n, 0])
    ev += b'\x00\xff\x2f\x00'
    put(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


TILES = [((70, 140, 60), 1), ((110, 110, 120), 0), ((190, 170, 110), 1), ((50, 90, 190), 0)]  # grass, wall, path, water


def tileset(name):
    """PNG of 16x16 cells plus the .p bytes {state (non-zero = walkable), mode 0, priority 0} per cell."""
    png('/tilesets/%s.png' % name, 16 * len(TILES), 16, (0, 0, 0), [(i * 16, 0, 16, 16, c) for i, (c, s) in enumerate(TILES)])
    put('/tilesets/%s.p' % name, b''.join(bytes([s, 0, 0]) for c, s in TILES))


def tmap(path, rows, cols, ts, blocks, objects, triggers):
    """Layer 0 of 16x16 tiles from tileset id 0: grass with a wall border, then the blocks.
    objects: (kind, col, row, info); triggers: (kind, seq, x, y, data, value)."""
    t = [[1 if r in (0, rows - 1) or c in (0, cols - 1) else 0 for c in range(cols)] for r in range(rows)]
    for c0, r0, c1, r1, v in blocks:
        for r in range(r0, r1 + 1):
            t[r][c0:c1 + 1] = [v] * (c1 + 1 - c0)
    name = ts.encode()
    b = struct.pack('>hhbbbH', rows, cols, 16, 16, 1, len(name)) + name + b'\x00\x02' + b'\x00' * (rows * cols)
    b += b''.join(struct.pack('>bhb', 0, v, 0) for row in t for v in row)
    b += b'\xff' * (rows * cols)             # layer 1, empty: MapScene.rebuildUpdateList reads it
    b += struct.pack('>h', len(objects))
    for k, c, r, info in objects:
        s = info.encode()
        b += struct.pack('>hhhH', k, c, r, len(s)) + s
    b += struct.pack('>h', len(triggers))
    for k, q, x, y, data, v in triggers:
        s = data.encode()
        b += struct.pack('>bbhhH', k, q, x, y, len(s)) + s + struct.pack('>i', v)
    put(path, b)


def main():
    P, F, BAR, DK, GOLD, WH = (48, 56, 80), (120, 90, 40), (30, 30, 36), (20, 20, 28), (200, 160, 64), (230, 230, 230)
    # -- start, cover and dialogue
    png('/ui/k1.png', 40, 18, F, [(11, 2, 18, 14, P)])
    png('/ui/k2.png', 24, 24, GOLD, [(2, 2, 20, 20, (0, 0, 0, 0))])
    png('/ui/k0.png', 16, 16, F)
    png('/ui/jiao.png', 8, 8, GOLD)
    png('/ui/jiao2.png', 8, 8, GOLD)
    for i in (200, 300, 400):
        png('/ui/sayHead%d.png' % i, 48, 48, PAL[i // 100 % 8])
    png('/cover/c1.png', 240, 160, (40, 60, 110))
    png('/cover/c2.png', 240, 160, (30, 40, 70))
    spr('/cover/coverMenu_m', COVER_ENTRIES * 2, 96, 20, anc=(-48, -30), frames=[1, 3] * COVER_ENTRIES,
        cells=COVER_ENTRIES, per=2, img=1)
    spr('/cover/coverMenu', COVER_ENTRIES * 2, 96, 20, anc=(-48, -30), frames=[1, 3] * COVER_ENTRIES,
        cells=COVER_ENTRIES, per=2)
    spr('/cover/coverMenuBar', 1, 240, 40, col=DK)
    spr('/ui/zi4', 4, 40, 14, anc='c', cells=4)
    png('/ui/qd.png', 24, 14, (60, 140, 60))
    png('/ui/qx.png', 24, 14, (150, 60, 60))
    for n, w, h in ((0, 12, 14), (1, 7, 7), (2, 7, 7), (3, 7, 7), (4, 6, 7), (5, 7, 7)):
        png('/ui/num%d.png' % n, 12 * w, h, WH)
    for n in ('jxnum1', 'jxnum2', 'dxnum1', 'dxnum2'):
        png('/ui/%s.png' % n, 240, 20, (240, 220, 80) if n[0] == 'j' else (240, 90, 80))
    for n in ('bjnum1', 'bjnum2'):
        png('/ui/%s.png' % n, 276, 24, (255, 140, 40))
    for n in range(2, 6):
        png('/ui/back%d.png' % n, 48, 24, (40 + 8 * n, 48 + 8 * n, 70 + 8 * n))
    # -- map
    walker('/role', col=(230, 200, 60))
    walker('/aa', col=(200, 50, 50))
    walker('/pnpc/fly', 24, 24, col=(240, 240, 255))
    for n in NPCS:
        walker(n, col=(100, 160, 230))
    spr('/mapspx/box', 3, 16, 16, frames=[1, 2, 1], cells=3, box=(-8, -10, 16, 10))
    spr('/mapspx/arrow1', 4, 12, 12, anc='c', frames=2, cells=4)
    for n in DECOR:
        spr('/mapspx/' + n, 4, 24, 32, box=(-8, -8, 16, 8), col=(40, 110, 50))
    spr('/mapspx/pingcao', 1, 240, 24, frames=2, col=(40, 120, 80, 200))
    spr('/mapspx/pao', 2, 6, 6, anc='c', cells=2, col=(200, 230, 255, 200))
    spr('/kt', 1, 120, 40, anc='c', frames=32, col=(200, 60, 40))
    spr('/yun', 1, 48, 20, col=(255, 255, 255, 170))
    spr('/yun2', 1, 64, 24, col=(240, 240, 255, 170))
    spr('/ui/look', 4, 12, 12, anc=(-6, -40), cells=4)
    png('/ui/m.png', 24, 14, (60, 90, 150))
    png('/ui/b.png', 24, 14, (150, 90, 60))
    png('/jianbian.png', 16, 24, (0, 0, 0, 150))
    png('/sea.png', 240, 60, (30, 80, 160))
    png('/moon.png', 240, 320, (20, 20, 60))
    png('/hl.png', 64, 64, (0, 0, 0, 0))
    png('/ui/lt.png', 240, 40, (30, 60, 120, 160))
    for t in TILESETS:
        tileset(t)
    for path, m in MAPS.items():
        tmap(path, *m)
    for m in MUSIC:
        midi('/music/%s.mid' % m, [60, 64, 67, 72] if m != 'zhandou' else [57, 60, 64, 57, 60, 64])
    for i in IMAGES:
        png(i, 120, 60, (90, 90, 140))
    # -- battle
    png('/ui/ld.png', 60, 9, GOLD)
    png('/ui/ar.png', 8, 6, WH)
    for r in PARTY:
        battler('/emjl/role%d' % r, PAL[r // 100 % 8], [4, 8, 4, 4, 4, 4, 8, 12])
        png('/ui/name%d.png' % r, 48, 12, GOLD)
        png('/ui/bigHead%d.png' % r, 64, 80, PAL[r // 100 % 8])
        png('/ui/smHead%d.png' % r, 24, 24, PAL[r // 100 % 8])
    for e in ENEMIES:
        battler('/emjl/' + e, (150, 60, 150))
    spr('/ui/fm', 10, 24, 24, anc='c', frames=[1, 2] * 5, cells=5, per=2, img=1)
    spr('/ui/ms', 11, 28, 6, anc=(-14, 14), frames=[2, 1] * 5 + [1], img=1, x0=120)
    png('/ui/fm.png', 148, 24, (0, 0, 0, 0), [(k * 24, 0, 24, 24, PAL[k]) for k in range(5)] + [(120, 0, 28, 6, WH)])
    spr('/ui/fArrow', 1, 8, 8, frames=2, col=WH)
    spr('/ui/font', 15, 24, 12, anc='c', cells=8)
    spr('/ui/att_ef', 3, 32, 32, anc='c', frames=3, cells=3, col=(255, 255, 255, 160))
    spr('/ui/buf', 11, 10, 10, anc='t', cells=8)
    spr('/skillSpx/fsg', 4, 32, 32, anc='c', frames=4, cells=4)
    spr('/ui/gsw', 2, 40, 40, anc='c', frames=4, cells=2)
    for k in SKILLFX:
        spr('/skillSpx/' + k, 4, 32, 32, anc='c', frames=6, cells=4)
    for b in BGS:
        png('/ui/%s.png' % b, 240, 230, (60, 80, 60))
    png('/ui/headBack.png', 40, 40, DK)
    for n, c in enumerate(((210, 50, 50), (60, 110, 220), (230, 190, 50))):
        png('/ui/bar%d.png' % n, 60, 6, c)
    png('/ui/barBack.png', 62, 8, BAR)
    png('/ui/sxk.png', 14, 14, BAR)
    png('/ui/k3.png', 46, 20, P, [(3, 0, 14, 20, (60, 68, 96))])
    png('/ui/sc.png', 80, 17, (0, 0, 0, 0), [(k * 20 + 2, 0, 16, 17, PAL[k]) for k in range(4)])
    png('/ui/dodge.png', 32, 24, WH)
    png('/ui/bl.png', 20, 20, (200, 0, 0, 150))
    png('/ui/icon_k.png', 20, 20, BAR, [(1, 1, 18, 18, P)])
    spr('/ui/icon', ICONS, 14, 14, anc=(-7, -17), cells=ICONS)
    # -- player menu
    spr('/ui/title', 10, 60, 16, anc='t', cells=8)
    spr('/ui/title2', 10, 100, 3, anc='c', col=GOLD)
    spr('/ui/jiantou', 2, 8, 8, anc='c', frames=2, col=WH)
    spr('/ui/zi', 55, 28, 13, anc='t', cells=8)   # the shop tabs draw sequences 51..54
    spr('/ui/viewer', 6, 30, 6, anc='c', cells=6)
    spr('/ui/baguadi', 1, 96, 96, anc='c', img=1)
    spots = [(-8 + int(32 * c), -8 + int(32 * s)) for c, s in ((1, 0), (.7, .7), (0, 1), (-.7, .7), (-1, 0),
                                                               (-.7, -.7), (0, -1), (.7, -.7), (0, 0))]
    sprite('/ui/bgse', [(96, 16, 16, 16)], [([(0, x, y)], []) for x, y in spots], [[k] for k in range(9)])
    for i, (x, y) in enumerate(spots):
        sprite('/ui/bag%d' % i, [(96, 0, 16, 16)], [([(0, x, y)], [])], [[0]] * 27)
    png('/ui/bagua.png', 112, 96, (0, 0, 0, 0), [(0, 0, 96, 96, (60, 50, 40)), (96, 0, 16, 16, GOLD), (96, 16, 16, 16, (255, 255, 255, 120))])
    png('/ui/border1.png', 16, 4, GOLD)
    png('/ui/tjbk.png', 30, 20, BAR)
    png('/ui/money.png', 12, 12, GOLD)
    png('/ui/soul.png', 12, 12, (120, 200, 255))
    # -- big map
    png('/ui/bbck.png', 240, 320, (50, 70, 50))
    png('/ui/jr.png', 24, 14, (60, 140, 60))
    png('/ui/fh.png', 24, 14, (150, 60, 60))
    spr('/ui/mn', MAP_NODES, 14, 14, anc='t', cells=MAP_NODES)
    sprite('/ui/mc', [(0, 0, 20, 20)], [([(0, 0, 0)], [])], [[0]])
    png('/ui/mc.png', 20, 20, WH, [(2, 2, 16, 16, (0, 0, 0, 0))])


if __name__ == '__main__':
    main()
